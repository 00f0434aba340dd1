import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.priterio.MoMIDlet;

/**
 * The start's branches past the plain one: the logo splash (Show-Logo) before the notice; an expired demo and a demo
 * without the expiry attribute end on their exit screens; in a country that unlocks at once (NL) a sent purchase is
 * validated at the next start, the stand-in refuses, the game stays locked (and "buy again" meets the send limit).
 */
public class BillingStartTest extends BillingTest {

    static void exitScreen(int screen, String shown, String shot) throws Exception {
        step("exit screen " + screen, () -> screen() == screen && text().contains(shown), 15000, shot);
        assertEquals(-1, lib().getGameMode());
        Emu.key(Emu.SOFT_LEFT);
        step("OK ends the program", () -> !(Emu.midlet() instanceof DCTriangle), 5000, null);
    }

    static void expired() throws Exception {
        Emu.start("EXPIREDATE", "2020-01-31");
        exitScreen(32, lang(75), "billing-expired");
    }

    static void noExpiry() throws Exception {
        Emu.start("EXPIREDATE", null);
        exitScreen(33, "EXPIREDATE", "billing-no-expiry");
    }

    /** Show-Logo: the start's splash shows the logo for its minimum time (3 s), then the first-start notice. */
    static void logo() throws Exception {
        Emu.start("Show-Logo", "true");
        step("logo on the splash", () -> Emu.field(Emu.current().getClass(), Emu.current(), "logo") != null, 10000,
                "billing-logo");
        long shown = System.currentTimeMillis();
        step("the notice after it", () -> shows(14, 43), 15000, null);
        assertTrue("shown for its minimum time", System.currentTimeMillis() - shown >= 2000);
    }

    /** NL: the purchase sent, the unlock info's OK goes back to the game, which plays on in mode 0. */
    static void buyNl() throws Exception {
        sim("204", "8");
        purchase("Nederland", "EUR 3.00", "billing-nl-unlock-info");
        assertEquals(0, stored()[0]);
        keyTo(Emu.SOFT_LEFT, "back in the game", () -> DChocMIDlet.screenIndex == 0, null);
    }

    @Test(timeout = 60000)
    public void expiredDemoEnds() throws Exception {
        session(BillingStartTest.class, Files.createTempDirectory("billing").toFile(), "expired");
    }

    @Test(timeout = 60000)
    public void logoSplashThenNotice() throws Exception {
        session(BillingStartTest.class, Files.createTempDirectory("billing").toFile(), "logo");
    }

    @Test(timeout = 60000)
    public void missingExpiryAttributeEnds() throws Exception {
        session(BillingStartTest.class, Files.createTempDirectory("billing").toFile(), "noExpiry");
    }

    @Test(timeout = 150000)
    public void instantCountryValidationRefused() throws Exception {
        File dir = Files.createTempDirectory("billing-nl").toFile();
        session(BillingStartTest.class, dir, "buyNl");

        Emu.startStub();
        sim("204", "8");
        Emu.keepRecords(dir);
        Emu.start();
        step("not confirmed", () -> shows(35, 79), 20000, "billing-not-confirmed");
        assertEquals("still locked", 0, lib().getGameMode());
        keyTo(Emu.SOFT_LEFT, "purchase check options", () -> screen() == 34, "billing-validate-menu");
        assertEquals("no way into the game", 1, DChocMIDlet.screenIndex);

        // "buy again" at the send limit (test code raises the count as if sent that often)
        MoMIDlet.setStatus(MoMIDlet.MAX_SMS_SEND);
        Emu.key(Emu.DOWN);
        keyTo(Emu.SOFT_LEFT, "send limit", () -> shows(12, 12), "billing-limit");
        assertEquals(0, lib().getGameMode());
    }
}
