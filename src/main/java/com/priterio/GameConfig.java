package com.priterio;

/**
 * The loaded configuration: the record stores of RecordStoreManager, the device values and the
 * JAD settings. One instance is made by the MoMIDlet constructor (MoMIDlet.con == instance).
 */
public class GameConfig extends RecordStoreManager {

    public static GameConfig instance = null;
    /** Set by reportError: a fatal error is pending and showFirstScreen shows it. */
    public static boolean errorPending = false;
    public static int errorCode = 0;
    /** Form-encoded body of the content update request, built by MoMIDlet.updateData. */
    public static String requestQuery = "";

    public GameConfig() {
        super();
        languageFilename = "/priterio-";
        mode = -1; // the static default (1) must not show before init
        instance = this;
    }

    /** Keeps the first code: later ones are mostly follow-ups of it. */
    public static void reportError(int code) {
        if (!errorPending)
            errorCode = code;
        errorPending = true;
        logMessage("Error code:" + code);
    }

    /** JAD Serial-Mode: 1 = tester PIN reveal, 3 = validation at Validation-URL; default 0. */
    public static int getSerialMode() {
        try {
            return Integer.parseInt(getAppProperty("Serial-Mode"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Loads the stores, or on the first run (a store missing) starts locked with new unlock codes.
     * The static mode starts at 1, so it is set to -1 before a load that may fail.
     */
    final void init() {
        if (!checkRecordStore(0) || !checkRecordStore(1)) {
            resetSettings();
            unlockCodes = generateUnlockCodes();
            installTime = System.currentTimeMillis();
            saveRecord(0);
            saveRecord(1);
        } else {
            mode = -1;
            loadRecord(0);
            loadRecord(1);
        }
        String code = getAppProperty("Game-Code");
        if (code != null)
            setInfoCode(code, code);
        appVersion = getAppProperty("MIDlet-Version");
        serverBaseUrl = getAppProperty("Validation-URL");
        imsi = getSystemProperty("priterio.imsi");
        phoneModel = getSystemProperty("microedition.platform");
    }

    public String loadMcc() {
        return getSystemProperty("priterio.mcc");
    }

    public String loadMnc() {
        return getSystemProperty("priterio.mnc");
    }

    /** Sets and persists the billing game mode (-1 demo, 0 sent, 1 unlocked, 2/3 multi-billing). */
    public void setNetworkMode(int m) {
        mode = m;
        saveRecord(1);
    }

    public void flush() {
        saveRecord(0);
        saveRecord(1);
    }
}
