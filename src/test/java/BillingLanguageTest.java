import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.priterio.MoLanguage;
import com.priterio.ui.DialogCanvas;

/**
 * The country's language pack: Schweiz (de/fr/it) switches the purchase screens to the German pack, kept as the billing
 * language; the next start of the demo warns first that the purchase needs a SIM card of that country (screen 31).
 * Its dialog follows a turn of the screen; a pack may hold blank lines.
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
        Emu.resize(320, 240);
        step("the dialog drawn at the turned screen's size", () -> DialogCanvas.oi.getWidth() == 320, 5000, null);
        Emu.resize(240, 320);
        Emu.key(Emu.SOFT_LEFT);
        step("the notice, in German", () -> shows(14, 43) && text().contains("Willkommen"), 5000, null);

        // a pack with a blank line keeps the texts after it
        new MoLanguage().setLanguage("blank");
        assertEquals("Two", MoLanguage.getString(2));
    }
}
