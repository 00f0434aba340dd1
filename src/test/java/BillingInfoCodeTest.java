import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One session with an MCC (UK) but no SIM: Buy blocked by the missing SIM; Info with the content update from the
 * stand-in and the reset; Enter code with wrong codes (the tester reveal "1234" off by default), the third-wrong-code
 * alert, the stored wrong-code count, then the right code unlocking and the main menu losing its purchase rows.
 */
public class BillingInfoCodeTest extends BillingTest {

    @Test(timeout = 150000)
    public void noSimInfoUpdateResetAndEnterCode() throws Exception {
        Emu.startStub();
        System.setProperty("priterio.mcc", "234");
        assertTrue("main menu", Emu.toMainMenu(60000));

        // Buy without a SIM: the no-SIM notice, OK back to the game
        menuRow(116);
        step("no SIM notice", () -> shows(28, 72), 5000, "billing-nosim");
        keyTo(Emu.SOFT_LEFT, "back in the main menu", BillingTest::mainMenu, null);
        assertEquals(-1, lib().getGameMode());

        // Info: payment info, Update -> options -> Update prices -> prompt -> Update: the stand-in's newer content
        String[] before = lib().getCountryList();
        String version = lib().getResVersion();
        menuRow(117);
        step("payment info", () -> shows(2, 36), 5000, "billing-payinfo");
        assertTrue("payment info wraps at spaces: " + text(), wrapsAtSpaces(36, "GBP 3.00"));
        keyTo(Emu.SOFT_LEFT, "update options", () -> screen() == 19, null);
        keyTo(Emu.SOFT_LEFT, "update prompt", () -> shows(20, 65), null);
        Emu.key(Emu.SOFT_LEFT);
        step("update done", () -> shows(22, 62), 15000, "billing-update-done");
        assertTrue("newer version " + lib().getResVersion(), lib().getResVersion().compareTo(version) > 0);
        assertEquals("country list grows", before.length + 1, lib().getCountryList().length);
        keyTo(Emu.SOFT_LEFT, "back in the main menu", BillingTest::mainMenu, null);

        // Info -> Update -> Reset prices -> OK: the shipped content again
        menuRow(117);
        step("payment info", () -> screen() == 2, 5000, null);
        keyTo(Emu.SOFT_LEFT, "update options", () -> screen() == 19, null);
        Emu.key(Emu.DOWN);
        keyTo(Emu.SOFT_LEFT, "reset prompt", () -> shows(21, 69), null);
        Emu.key(Emu.SOFT_LEFT);
        step("reset done", () -> shows(25, 70), 10000, "billing-reset-done");
        assertEquals(version, lib().getResVersion());
        assertEquals(before.length, lib().getCountryList().length);
        keyTo(Emu.SOFT_LEFT, "back in the main menu", BillingTest::mainMenu, null);

        // Enter code: "1234" (tester reveal is off without Serial-Mode) and another wrong code are errors,
        // the third wrong code gives the alert; each wrong code is stored
        int pin = lib().getPinCode();
        String wrong = String.valueOf(pin == 999999 ? 100000 : pin + 1);
        menuRow(118);
        step("unlock code box", () -> shows(7, 13), 5000, "billing-pin");
        for (int i = 0; i < 3; i++) {
            type(i == 0 ? "1234" : wrong);
            Emu.key(Emu.SOFT_LEFT);
            if (i < 2) {
                step("wrong code " + (i + 1), () -> shows(11, 26), 5000, i == 0 ? "billing-wrong" : null);
                keyTo(Emu.SOFT_LEFT, "unlock code box again", () -> screen() == 7, null);
            }
        }
        step("third wrong code alert", () -> shows(10, 28), 5000, "billing-wrong3");
        assertEquals(-1, lib().getGameMode());
        assertEquals("wrong codes stored", 3, stored()[2]);
        keyTo(Emu.SOFT_LEFT, "back in the main menu", BillingTest::mainMenu, null);

        // the right code (as the reply SMS brings it) unlocks; the purchase rows go
        menuRow(118);
        step("unlock code box", () -> screen() == 7, 5000, null);
        type(String.valueOf(pin));
        Emu.key(Emu.SOFT_LEFT);
        step("code accepted", () -> shows(10, 34), 5000, "billing-accepted");
        assertEquals(1, lib().getGameMode());
        assertEquals("paid mode stored", 1, stored()[0]);
        keyTo(Emu.SOFT_LEFT, "back in the main menu", BillingTest::mainMenu, null);
        step("purchase rows removed", () -> mainMenuRow(116) < 0 && mainMenuRow(117) < 0 && mainMenuRow(118) < 0,
                5000, "billing-unlocked-menu");
    }
}
