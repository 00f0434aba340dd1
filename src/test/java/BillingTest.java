import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import com.priterio.MoLanguage;
import com.priterio.MoMIDlet;

/** Helpers of the purchase library's tests (Billing*Test): which library screen shows, its text, menu rows. */
public abstract class BillingTest {

    /** Runs the static method of the class as a session of its own in a fresh JVM (records kept under dir). */
    static void session(Class c, java.io.File dir, String method) throws Exception {
        org.junit.Assert.assertEquals(method + " (child JVM)", 0, Emu.runJvm(c, dir, c.getName(), method));
    }

    /** main of a test class: runs the session args[1] of class args[0]; exit code 0 when it passes. */
    public static void main(String[] args) {
        int rc = 0;
        try {
            Class.forName(args[0]).getDeclaredMethod(args[1]).invoke(null);
        } catch (Throwable t) {
            (t.getCause() != null ? t.getCause() : t).printStackTrace();
            rc = 1;
        }
        System.exit(rc);
    }

    static MoMIDlet lib() {
        return (MoMIDlet) Emu.midlet();
    }

    /** The library's screen number (MScreen.currentScreen). */
    static int screen() {
        return ((Byte) Emu.field(com.priterio.ui.MScreen.class, null, "currentScreen")).intValue();
    }

    /** Title and rows of the library dialog on the display ("" when none). */
    static String text() {
        Displayable d = Emu.current();
        if (d == null || !d.getClass().getName().equals("com.priterio.ui.DialogCanvas")) {
            return "";
        }
        Object owner = Emu.field(d.getClass(), d, "owner");
        StringBuilder sb = new StringBuilder();
        for (String s : (String[]) Emu.field(com.priterio.ui.TextScreen.class, null, "lines")) {
            sb.append(s).append(' ');
        }
        String[] rows = null;
        if (owner.getClass().getSimpleName().equals("ScrollDialog")) {
            rows = (String[]) Emu.field(owner.getClass(), owner, "rows");
        } else if (owner.getClass().getSimpleName().equals("InputDialog")) {
            rows = (String[]) Emu.field(owner.getClass(), owner, "hintLines");
        }
        for (int i = 0; rows != null && i < rows.length; i++) {
            sb.append(rows[i]).append(' ');
        }
        return sb.toString().replaceAll("\\s+", " ");
    }

    /** The start of library text id, as the dialog shows it (wrapped; '~' breaks). */
    static String lang(int id) {
        String s = MoLanguage.getString(id);
        int cut = s.indexOf('~');
        s = cut >= 0 ? s.substring(0, cut) : s;
        return s.substring(0, Math.min(20, s.length()));
    }

    /** The dialog's rows joined by spaces give back text id with its price: each row broke at a space or '~', none in a word. */
    static boolean wrapsAtSpaces(int id, String price) {
        Object owner = Emu.field(Emu.current().getClass(), Emu.current(), "owner");
        String[] rows = (String[]) Emu.field(owner.getClass(), owner, "rows");
        return String.join(" ", rows).equals(MoLanguage.getString(id).replace("[price]", price).replace('~', ' '));
    }

    static boolean shows(int screen, int textId) {
        return screen() == screen && text().contains(lang(textId));
    }

    static void step(String step, BooleanSupplier condition, long timeoutMs, String shot) throws Exception {
        if (!Emu.waitUntil(condition, timeoutMs)) {
            try {
                Emu.screenshot("target/shots/billing-failed.png");
            } catch (Exception e) {
                // nothing painted yet
            }
            fail(step + ": screen " + screen() + " \"" + text() + "\", state " + DCTriangle.smGameState + ", midlet "
                    + Emu.midlet() + ", current " + Emu.current());
        }
        if (shot != null) {
            Emu.screenshot("target/shots/" + shot + ".png");
        }
    }

    /** Presses the key (again while nothing changes) until the condition holds, then as step. */
    static void keyTo(int key, String step, BooleanSupplier condition, String shot) throws Exception {
        Emu.keyUntil(key, condition, 4000);
        step(step, condition, 0, shot);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            Emu.key(keys.charAt(i));
        }
    }

    /** The stored settings record (db6data): {mode, SMS count, wrong codes}. */
    static int[] stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("db6data", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        int mode = in.readInt();
        in.readInt();
        int count = in.readInt();
        in.readUTF();
        in.readInt();
        in.readUTF();
        return new int[] {mode, count, in.readInt()};
    }

    static boolean mainMenu() {
        return DChocMIDlet.screenIndex == 0 && DCTriangle.smGameState == DCTriangle.GS_MENU
                && DCTriangle.smCurrentMenu == DCTriangle.MENU_MAIN;
    }

    /** Index of the main menu's row with the command id, -1 when it has none. */
    static int mainMenuRow(int id) {
        Object menu = ((Object[]) Emu.field(DCTriangle.class, null, "menus"))[DCTriangle.MENU_MAIN];
        Vector rows = (Vector) Emu.field(MenuScreen.class, menu, "rows");
        for (int i = 0; i < rows.size(); i++) {
            if (((int[]) ((Object[]) rows.elementAt(i))[5])[1] == id) {
                return i;
            }
        }
        return -1;
    }

    /** From purchase info (screen 1): OK, the country of the name in the list, OK: the price confirm. */
    static void chooseCountry(String name) throws Exception {
        keyTo(Emu.SOFT_LEFT, "country list", () -> shows(4, 16), "billing-countries");
        int idx = java.util.Arrays.asList(lib().getCountryList()).indexOf(name);
        Object list = Emu.field(Emu.current().getClass(), Emu.current(), "owner");
        for (int i = 0; i < 20 && ((com.priterio.ui.MenuDialog) list).getSelectedIndex() != idx; i++) {
            Emu.key(Emu.DOWN);
        }
        keyTo(Emu.SOFT_LEFT, "price confirm", () -> shows(5, 22) && text().contains(name), "billing-price");
    }

    /** The phone's SIM in the network mcc/mnc, mnc null for none (the system properties the library reads). */
    static void sim(String mcc, String mnc) {
        System.setProperty("priterio.imsi", mcc + "010000000001");
        System.setProperty("priterio.mcc", mcc);
        if (mnc != null) {
            System.setProperty("priterio.mnc", mnc);
        }
    }

    /** Boots to the main menu, then Buy, purchase info (text 18 with the SIM country's price), the country: the price confirm. */
    static void toPriceConfirm(String country, String price) throws Exception {
        assertTrue("main menu", Emu.toMainMenu(60000));
        menuRow(116);
        step("purchase info", () -> shows(1, 18), 5000, "billing-buy-info");
        assertTrue("purchase info wraps at spaces: " + text(), wrapsAtSpaces(18, price));
        chooseCountry(country);
    }

    /** From the main menu: Buy, purchase info, the country, its price (checked), final confirmation, OK: unlock info. */
    static void purchase(String country, String price, String shot) throws Exception {
        toPriceConfirm(country, price);
        assertTrue("price", text().contains(price));
        keyTo(Emu.SOFT_LEFT, "final confirmation", () -> shows(13, 9), "billing-final");
        Emu.key(Emu.SOFT_LEFT);
        step("unlock info", () -> shows(6, 24), 15000, shot);
    }

    /** Moves the main menu's cursor to the row with the id and fires it: a library screen takes over. */
    static void menuRow(int id) throws Exception {
        step("main menu", BillingTest::mainMenu, 20000, null);
        int row = mainMenuRow(id);
        if (row < 0) {
            fail("no main menu row " + id);
        }
        MenuScreen menu = (MenuScreen) ((Object[]) Emu.field(DCTriangle.class, null, "menus"))[DCTriangle.MENU_MAIN];
        for (int i = 0; i < 30 && menu.getSelectedIndex() != row; i++) {
            Emu.key(Emu.UP);
        }
        keyTo(Emu.FIRE, "row " + id + " opens a library screen", () -> DChocMIDlet.screenIndex != 0
                && Emu.current().getClass().getName().startsWith("com.priterio"), null);
    }
}
