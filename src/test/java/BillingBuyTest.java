import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Buy in an ordinary SMS country (UK) from the main menu, then the next start: the unlock code box at once, where
 * "*6249" re-locks (new codes, demo mode) and unlocks nothing.
 */
public class BillingBuyTest extends BillingTest {

    static void sim() {
        System.setProperty("priterio.imsi", "234150000000001");
        System.setProperty("priterio.mcc", "234");
        System.setProperty("priterio.mnc", "15");
    }

    /** First session: purchase info, country list, price and final confirmation, sending, unlock info, OK exits. */
    static void buy() throws Exception {
        sim();
        assertTrue("main menu", Emu.toMainMenu(60000));
        menuRow(116);
        step("purchase info", () -> shows(1, 18), 5000, "billing-buy-info");
        chooseCountry("United Kingdom");
        assertTrue("price", text().contains("GBP 3.00"));
        keyTo(Emu.SOFT_LEFT, "final confirmation", () -> shows(13, 9), "billing-final");
        Emu.key(Emu.SOFT_LEFT);
        step("unlock info", () -> shows(6, 24), 10000, "billing-unlock-info");
        assertEquals("sent: unlock pending, not paid", 0, lib().getGameMode());
        assertEquals(0, stored()[0]);
        assertEquals("SMS count", 1, stored()[1]);
        Emu.key(Emu.SOFT_LEFT);
        step("OK ends the program (wait for the SMS)", () -> !(Emu.midlet() instanceof DCTriangle), 5000, null);
    }

    @Test(timeout = 150000)
    public void buyThenRestartToCodeBox() throws Exception {
        File dir = Files.createTempDirectory("billing-buy").toFile();
        session(BillingBuyTest.class, dir, "buy");

        sim();
        Emu.keepRecords(dir);
        Emu.start();
        step("unlock code box at the start", () -> shows(7, 13), 15000, "billing-restart-pin");
        int pin = lib().getPinCode();
        type("*6249");
        Emu.key(Emu.SOFT_LEFT);
        step("code reset notice", () -> screen() == 10 && text().contains("restart"), 5000, "billing-relock");
        assertEquals("re-locked, not paid", -1, lib().getGameMode());
        assertEquals(-1, stored()[0]);
        assertNotEquals("new unlock codes", pin, lib().getPinCode());
    }
}
