import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * The purchase library against the stand-ins: a product billed by HTTP (IT), which the stand-in answers unpaid, and
 * the hidden SMS check (*#6249# on the payment info) showing the stand-in's answer.
 */
public class BillingRemoteTest extends BillingTest {

    /** IT: the purchase goes by HTTP; the stand-in's "unpaid" leaves the game unlock-pending, never paid. */
    static void buyByHttp() throws Exception {
        Emu.startStub();
        sim("222", null);
        purchase("Italia", "EUR 3.00", "billing-http-unlock-info");
        assertEquals("not paid", 0, lib().getGameMode());
        assertEquals(0, stored()[0]);
    }

    @Test(timeout = 90000)
    public void httpBilledPurchaseStaysUnpaid() throws Exception {
        session(BillingRemoteTest.class, Files.createTempDirectory("billing").toFile(), "buyByHttp");
    }

    @Test(timeout = 90000)
    public void hiddenSmsCheck() throws Exception {
        Emu.startStub();
        sim("234", null);
        assertTrue("main menu", Emu.toMainMenu(60000));
        menuRow(117);
        step("payment info", () -> shows(2, 36), 5000, null);
        type("*#6249#");
        step("SMS check result", () -> screen() == 30 && text().contains("countrycount:" + lib().getCountryList().length),
                10000, "billing-smscheck");
        assertTrue("the UK entry", text().replace(" ", "").contains("countryid:UK;price:GBP3.00;sms:PLAY;shortcode:80000"));
        assertEquals(-1, lib().getGameMode());
    }
}
