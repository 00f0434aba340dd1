import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The two-language build (the JAD's Platform 7): the first-run language list and the options' language row. */
public class LanguageTest {

    static String message(int i) {
        return ((String[][]) Emu.field(GameScreen.class, null, "messageLines"))[i][0];
    }

    /**
     * Deutsch chosen at the first start: the menus, the purchase rows and the game's texts are German; with a game
     * paused into the main menu, Options -> Sprache -> English switches the menus and the game's loaded texts at once.
     */
    @Test(timeout = 150000)
    public void chosenLanguageAndSwitch() throws Exception {
        Emu.language = 1;
        assertTrue("main menu", Emu.toMainMenu(60000));
        assertEquals("Deutsch", GameCanvas.getLanguageTable()[1][0]);
        String main = MenuTest.menuText(DCTriangle.MENU_MAIN);
        assertTrue(main, main.startsWith("null|Volles Spiel holen|Endlos|Karriere|") && main.contains("|Vollversion kaufen|"));
        MenuTest.shot("de-main");

        FrameworkTest.choose(1); // Endlos
        FrameworkTest.step("hint popup", () -> FrameworkTest.playing() && MenuTest.popupOpen(), 10000);
        assertTrue(MenuTest.text(GameScreen.popupPanel).contains("Ein Fehlsprung beendet den Lauf"));
        Emu.tap(88, 100);
        FrameworkTest.step("hint closed", () -> GameScreen.popupProgress == 0, 3000);
        assertTrue(Emu.keyUntil(Emu.SOFT_RIGHT, () -> FrameworkTest.menu(DCTriangle.MENU_PAUSE), 3000));
        MenuTest.back(DCTriangle.MENU_MAIN);
        assertEquals("Weiter so!", message(1));

        MenuTest.open(5, 6);
        assertEquals("Optionen|Neue Karriere||Ton|Sprache", MenuTest.menuText(6));
        MenuTest.open(3, 7);
        assertEquals("Sprache|English|Deutsch", MenuTest.menuText(7));
        FrameworkTest.choose(0);
        FrameworkTest.step("options again", () -> FrameworkTest.menu(6), 5000);
        assertEquals("Options|New career||Sound|Language", MenuTest.menuText(6));
        assertEquals("Keep going!", message(1));
        MenuTest.shot("en-options");
    }
}
