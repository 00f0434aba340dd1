package com.priterio;

import com.priterio.ui.MScreen;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

/**
 * The purchase library's side of the MIDlet: unlock state, country/product tables and the
 * workers of the purchase screens (MScreen). The game's MIDlet extends it.
 *
 * JAD attributes read: Game-Code, MIDlet-Version, Update-URL, SMS-Check-URL, Instant-Unlock
 * (comma-separated country domains unlocked through validation), Serial-Mode, Validation-URL,
 * Platform, EXPIREDATE, NEEDEXPIRE. Device values: system properties priterio.mcc, priterio.mnc,
 * priterio.imsi (SIM present) and microedition.platform (model).
 *
 * Product table columns (content file): 0 domain, 1 shortcode or http:// billing URL,
 * 2 country name, 3 price text, 4 language codes ('/'), 5 SMS count (credit), 6 SMS keyword.
 */
public abstract class MoMIDlet extends MIDlet {

    public static GameConfig con = null;
    /** Purchase attempts allowed; at least the largest credit. */
    public static final int MAX_SMS_SEND = 6;
    public boolean isOverMemory = false;

    private static final String STORE = "db6ppa";
    private static final String[] NO_PRODUCT = { "INTL", "", "-", "-", "en", "1", "" };
    private ContentUpdater content = null;
    /** Country domains of the purchase list, in list order. */
    private Vector domains = new Vector();
    private String[] instantDomains = null;
    /** SMS count of the selected product. */
    private int credit = 1;
    private boolean loaded = false;

    public MoMIDlet() {
        RecordStoreManager.midlet = this;
        con = new GameConfig();
    }

    public abstract void resumeToMIDlet();

    public static void setStatus(int smsCount) {
        RecordStoreManager.sequence = smsCount;
        con.saveRecord(1);
    }

    /** JAD Platform (7 = the two-language build); 0 when absent. Needs no loadSystem. */
    public static int getPlatform() {
        try {
            return Integer.parseInt(RecordStoreManager.getAppProperty("Platform"));
        } catch (Exception e) {
            return 0;
        }
    }

    public void loadSystem() {
        if (loaded)
            return;
        loaded = true;
        try {
            con.init();
            String list = RecordStoreManager.getAppProperty("Instant-Unlock");
            if (list != null)
                instantDomains = RecordStoreManager.splitString(list, ",");
            resetDatabase();
        } catch (Exception e) {
            GameConfig.reportError(101);
        }
    }

    /** (Re)builds the tables from the content store and the purchase list from them. */
    public void resetDatabase() {
        content = new ContentUpdater(STORE);
        domains = new Vector();
        // The tables offer no list of countries: collect the domains the country table gives to
        // the MCC range (2xx-7xx) that have a product, in MCC order.
        if (content.getVersion() != null) {
            for (int mcc = 200; mcc < 800; mcc++) {
                String domain = ContentUpdater.lookupCountryDomain(String.valueOf(mcc));
                if (!domain.equals("INTL") && !domains.contains(domain)
                        && ContentUpdater.findProductRow(domain) != null)
                    domains.addElement(domain);
            }
        }
        if (domains.size() == 0)
            domains.addElement("INTL");
        checkMultibilling(getCountryDomain(getSelectedCountryIndex()));
    }

    private String[] row(int idx) {
        String[] r = ContentUpdater.findProductRow(getCountryDomain(idx));
        return r != null ? r : NO_PRODUCT;
    }

    private String[] column(int col) {
        String[] s = new String[domains.size()];
        for (int i = 0; i < s.length; i++)
            s[i] = row(i)[col];
        return s;
    }

    public String[] getCountryList() {
        return column(2);
    }

    public String[] getPriceList() {
        return column(3);
    }

    /** Domain of the phone's network (by MCC), "INTL" when the tables do not know it. */
    public String getCountryDomain() {
        return ContentUpdater.lookupCountryDomain(con.loadMcc());
    }

    public String getCountryDomain(int countryIdx) {
        return (String) domains.elementAt(countryIdx);
    }

    public String[] getCountryLanguage(int idx) {
        String[] codes = RecordStoreManager.splitString(row(idx)[4], "/");
        if (codes == null || codes.length == 0)
            return new String[] { "en" };
        return codes;
    }

    public String getOneTimePrice() {
        return row(getSelectedCountryIndex())[3];
    }

    public void checkMultibilling(String domain) {
        credit = 1;
        try {
            credit = Integer.parseInt(ContentUpdater.findProductRow(domain)[5].trim());
        } catch (Exception e) {
        }
    }

    public boolean isMultiBilling() {
        return credit > 1;
    }

    /** Payments still needed: the credit less the codes already accepted (they unlock in order). */
    public int getRemainBillingTimes() {
        return credit - RecordStoreManager.findFirstLockedIndex();
    }

    /** The entry named by the stored country, else the phone's country, else the first. */
    public int getSelectedCountryIndex() {
        String[] names = getCountryList();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(RecordStoreManager.countryCode))
                return i;
        }
        int i = domains.indexOf(getCountryDomain());
        return i < 0 ? 0 : i;
    }

    public void setSelectedCountry(String name, int idx, boolean save) {
        RecordStoreManager.countryCode = name;
        RecordStoreManager.lastCode = idx;
        if (save)
            con.saveRecord(1);
    }

    public String getSelectedCountry() {
        return "NON".equals(RecordStoreManager.countryCode) ? null : RecordStoreManager.countryCode;
    }

    public String getBillingLanguage() {
        return "NON".equals(RecordStoreManager.regionCode) ? null : RecordStoreManager.regionCode;
    }

    public void setBillingLanguage(String code) {
        RecordStoreManager.regionCode = code;
        con.saveRecord(1);
    }

    public int getGameMode() {
        return RecordStoreManager.mode;
    }

    public int getSMSAccount() {
        return RecordStoreManager.sequence;
    }

    public int getInputAccount() {
        return RecordStoreManager.errorCount;
    }

    public int getPinCode() {
        return RecordStoreManager.unlockCodes[RecordStoreManager.findFirstLockedIndex()];
    }

    public int getSerialMode() {
        return GameConfig.getSerialMode();
    }

    /**
     * The unlock decision: the input must be the first locked code. "*6249" re-locks (new codes,
     * demo mode); it never unlocks.
     */
    public boolean checkPin(String input) {
        if ("*6249".equals(input)) {
            RecordStoreManager.resetSettings();
            RecordStoreManager.unlockCodes = con.generateUnlockCodes();
            con.flush();
            return false;
        }
        if (con.verifyUnlockCode(input, RecordStoreManager.findFirstLockedIndex())) {
            con.setNetworkMode(isMultiBilling() && getRemainBillingTimes() > 0 ? 2 : 1);
            return true;
        }
        RecordStoreManager.errorCount++;
        con.saveRecord(1);
        return false;
    }

    /** Wipes every store; the next start is a fresh install. */
    public void format() {
        con.deleteAllRecordStores();
        RecordStoreManager.resetSettings();
    }

    /** Keyword, game code and unlock code; also the validation query, so it has no spaces. */
    public String getTextSMSFormat() {
        return row(getSelectedCountryIndex())[6] + "." + getGameCode() + "." + getPinCode();
    }

    public void send(int kind, int countryIdx) {
        String[] r = row(countryIdx);
        if (r[1].startsWith("http://"))
            new Thread(new HttpPostTask(this, r[1] + "?sms=" + getTextSMSFormat())).start();
        else
            new Thread(new SmsSendTask("sms://" + r[1], r[6], getTextSMSFormat(), this)).start();
    }

    public void checkValidate(boolean retry) {
        if (retry)
            eventAction(10, null);
        new ValidationThread(con, retry);
    }

    public void updateData() {
        GameConfig.requestQuery = "game=" + getGameCode() + "&version=" + getResVersion()
                + "&domain=" + getCountryDomain() + "&handset=" + getPhoneName();
        eventAction(4, null);
        content.startUpdate(RecordStoreManager.getAppProperty("Update-URL"), STORE);
    }

    public void resetData() {
        content.reloadResource();
        MScreen.getMScreen().showResetFinish();
    }

    public String getResVersion() {
        return content == null || content.getVersion() == null ? "" : content.getVersion();
    }

    /** Tester tool (*#6249# on the payment info): posts the list's entries to the SMS-check URL. */
    public void hiddenKey() {
        String[] names = getCountryList();
        String[][] data = new String[names.length][];
        for (int i = 0; i < names.length; i++) {
            String[] r = row(i);
            String[][] rows = ContentUpdater.selectRows(new String[] { r[0] });
            data[i] = new String[] { "NON", getPhoneName(), getGameCode(), RecordStoreManager.appVersion,
                    getResVersion(), RecordStoreManager.phoneModel, String.valueOf(System.currentTimeMillis()),
                    r[0], r[3], r[6], r[1], rows.length > 0 ? rows[0][7] : "null" };
        }
        new SmsChecker(data, names, this).start();
    }

    public String getSMSCheckingURL() {
        return RecordStoreManager.getAppProperty("SMS-Check-URL");
    }

    public void eventAction(int ev, String msg) {
        MScreen.getMScreen().eventAction(ev, msg);
    }

    public void commandAction(Command c) {
        MScreen.getMScreen().commandAction(c);
    }

    public boolean isInstantUnlockCountry() {
        String domain = getCountryDomain();
        for (int i = 0; instantDomains != null && i < instantDomains.length; i++) {
            if (instantDomains[i].trim().equals(domain))
                return true;
        }
        return false;
    }

    public boolean isNoSIM() {
        return RecordStoreManager.imsi == null;
    }

    /** A SIM is present but its MCC cannot be read. */
    public boolean isUnSupportService() {
        return !isNoSIM() && con.loadMcc() == null;
    }

    public boolean RMSChecking() {
        return con.isRecordStoreReady();
    }

    public boolean isNeedExpireAttri() {
        return RecordStoreManager.getAppProperty("EXPIREDATE") == null
                && !"false".equals(RecordStoreManager.getAppProperty("NEEDEXPIRE"));
    }

    /** Today is after EXPIREDATE (YYYY-MM-DD); an unreadable date counts as expired. */
    public boolean isExpired() {
        String date = RecordStoreManager.getAppProperty("EXPIREDATE");
        if (date == null)
            return false;
        try {
            int last = Integer.parseInt(date.substring(0, 4)) * 10000
                    + Integer.parseInt(date.substring(5, 7)) * 100 + Integer.parseInt(date.substring(8, 10));
            Calendar cal = Calendar.getInstance();
            int today = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
                    + cal.get(Calendar.DAY_OF_MONTH);
            return today > last;
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isGameExit() {
        return RecordStoreManager.exited;
    }

    /** JAD Show-Logo: true shows /samsung.png on the splash; off when absent. */
    public boolean isShowSFCLogo() {
        return "true".equals(RecordStoreManager.getAppProperty("Show-Logo"));
    }

    /** Text 41; its "(SIM card)" is replaced by text 73. */
    public String getNotMatchSIMCardStringWarning() {
        String s = MoLanguage.getString(41);
        return s != null ? s : "";
    }

    /** The game keeps its own trial limits (TrialReminder). */
    public void checkTotal_FreeLimited() {
    }

    public String getMCC() {
        return con.loadMcc();
    }

    /** Three characters A-Z0-9 of the model, '_'-padded. */
    public String getPhoneName() {
        String model = RecordStoreManager.phoneModel == null ? "" : RecordStoreManager.phoneModel.toUpperCase();
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < model.length() && name.length() < 3; i++) {
            char c = model.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                name.append(c);
        }
        while (name.length() < 3)
            name.append('_');
        return name.toString();
    }

    public String getGameCode() {
        return RecordStoreManager.paddedCode;
    }

    public String getIDCodeInternational() {
        return RecordStoreManager.networkName;
    }

    public void setIDCodeInternational(String id) {
        RecordStoreManager.networkName = id;
        con.saveRecord(1);
    }
}
