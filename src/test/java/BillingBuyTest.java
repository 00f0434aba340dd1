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

    /** First session: purchase info, country list, price and final confirmation, sending, unlock info, OK exits. */
    static void buy() throws Exception {
        sim("234", "15");
        purchase("United Kingdom", "GBP 3.00", "billing-unlock-info");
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

        sim("234", "15");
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
