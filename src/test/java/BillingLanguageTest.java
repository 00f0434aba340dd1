import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The country's language pack: Schweiz (de/fr/it) switches the purchase screens to the German pack, kept as the billing
 * language; the next start of the demo warns first that the purchase needs a SIM card of that country (screen 31).
 */
public class BillingLanguageTest extends BillingTest {

    /** First session: Buy, the country list, Schweiz: the price confirmation in German. */
    static void chooseSchweiz() throws Exception {
        sim("228", null);
        toPriceConfirm("Schweiz", "CHF 2.00");
        assertTrue(text(), text().contains("Wird ueber deine Telefonrechnung bezahlt"));
        assertEquals("de", lib().getBillingLanguage());
    }

    @Test(timeout = 150000)
    public void countryPackAndSimWarning() throws Exception {
        File dir = Files.createTempDirectory("billing-de").toFile();
        session(BillingLanguageTest.class, dir, "chooseSchweiz");

        sim("228", null);
        Emu.keepRecords(dir);
        Emu.start();
        step("SIM warning", () -> screen() == 31 && text().contains("Telefone mit einer SIM-Karte aus dem Land dieses"),
                20000, "billing-sim-warning");
        Emu.key(Emu.SOFT_LEFT);
        step("the notice, in German", () -> shows(14, 43) && text().contains("Willkommen"), 5000, null);
    }
}
