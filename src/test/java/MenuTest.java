import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The game's menus, dialogs and in-game popups (MenuScreen), driven from the main menu. */
public class MenuTest {

    /** The title and row texts of a MenuScreen, joined. */
    static String text(MenuScreen m) throws Exception {
        StringBuffer s = new StringBuffer(String.valueOf(Emu.field(MenuScreen.class, m, "title")));
        Vector rows = (Vector) Emu.field(MenuScreen.class, m, "rows");
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            s.append('|').append(row == null ? "" : row[0]);
        }
        return s.toString();
    }

    static String menuText(int id) throws Exception {
        return text(((MenuScreen[]) Emu.field(DCTriangle.class, null, "menus"))[id]);
    }

    static void shot(String name) throws Exception {
        Thread.sleep(150);
        Emu.screenshot("target/shots/menu-" + name + ".png");
    }

    /** Opens the row of the menu on display and waits for the menu it leads to. */
    static void open(int row, int menu) throws Exception {
        FrameworkTest.choose(row);
        FrameworkTest.step("menu " + menu, () -> FrameworkTest.menu(menu), 3000);
    }

    /** Back (right soft key) on the menu on display, until the menu given shows. */
    static void back(int menu) throws Exception {
        assertTrue("back to " + menu, Emu.keyUntil(Emu.SOFT_RIGHT, () -> FrameworkTest.menu(menu), 3000));
    }

    static boolean popupOpen() {
        return GameScreen.popupProgress == 500;
    }

    /**
     * One language (no Platform) and without the trial reminder (DCHOC-10 absent): high score tables, options with the
     * sound row and the new career question, the help pages, About with the version, the exit question; then a paid
     * Endless game: hint popup closed by a touch, pause menu, quit to the main menu, the abandon question, continue, the
     * fail and results popups; last the cheat code.
     */
    @Test(timeout = 200000)
    public void menusDialogsPopups() throws Exception {
        assertTrue("main menu", Emu.toMainMenu(60000, "DCHOC-10", null, "Platform", null));
        int main = DCTriangle.MENU_MAIN;
        assertTrue(menuText(main).startsWith("null|Endless|Career|High scores|Options|Help|About|"));
        shot("main");

        // high scores: the list opened by a touch (release activates the highlighted row), both tables
        assertTrue(Emu.keyUntil(Emu.DOWN, () -> DCTriangle.smMenuSelection[main] == 2, 10000));
        Emu.tap(88, 100);
        FrameworkTest.step("menu 14", () -> FrameworkTest.menu(14), 3000);
        open(0, 15);
        assertTrue(menuText(15), menuText(15).startsWith("Endless|1. 0|2. 0|3. 0|4. 0|5. 0"));
        shot("scores-endless");
        back(14);
        open(1, 16);
        assertTrue(menuText(16), menuText(16).startsWith("Career|1. 0|"));
        back(14);
        back(main);

        // options: row 1 is empty, so down from New career goes to Sound; right and fire change it
        open(3, 6);
        assertEquals("no language row with one language", "Options|New career||Sound", menuText(6));
        Emu.key(Emu.DOWN);
        FrameworkTest.step("cursor on sound", () -> DCTriangle.smMenuSelection[6] == 2, 2000);
        Emu.key(Emu.RIGHT);
        FrameworkTest.step("sound on", () -> GameCanvas.isMusicOn() == 1, 2000);
        shot("options-sound-on");
        // starting the music player stalls the loop (longer on a busy machine), and a key pressed meanwhile is lost:
        // fire only once the start has returned and recorded the menu track
        FrameworkTest.step("music started", () -> ((Integer) Emu.field(GameCanvas.class, null, "musicId")) == 65548, 90000);
        assertTrue("sound off", Emu.keyUntil(Emu.FIRE, () -> GameCanvas.isMusicOn() == 0, 15000));
        open(0, 8);
        shot("new-career");
        back(6); // No
        back(main);

        // help pages and About with the version
        open(4, 9);
        int[] pages = {11, 12, 13, 19};
        for (int i = 0; i < pages.length; i++) {
            open(i, pages[i]);
            shot("help-" + pages[i]);
            back(9);
        }
        back(main);
        open(5, 10);
        assertTrue(menuText(10), menuText(10).indexOf("1.0.0") > 0);
        shot("about");
        back(main);

        // exit question: No goes back
        assertTrue(Emu.keyUntil(Emu.SOFT_RIGHT, () -> FrameworkTest.menu(4), 3000));
        back(main);

        // a paid player (set by the test): Endless opens with a hint popup; a touch is fire and closes it
        Emu.setPaid();
        FrameworkTest.choose(0);
        FrameworkTest.step("hint popup", () -> FrameworkTest.playing() && popupOpen(), 10000);
        assertTrue(text(GameScreen.popupPanel).indexOf("One miss ends the run") > 0);
        shot("hint");
        Emu.tap(88, 100);
        FrameworkTest.step("hint closed", () -> GameScreen.popupProgress == 0, 3000);

        // pause menu (right soft key); any command there leaves for the main menu, which then offers Continue
        assertTrue(Emu.keyUntil(Emu.SOFT_RIGHT, () -> FrameworkTest.menu(DCTriangle.MENU_PAUSE), 3000));
        assertEquals("Paused|Resume|Restart|Sound", menuText(DCTriangle.MENU_PAUSE));
        back(main);
        assertTrue(menuText(main).startsWith("null|Continue|Endless|"));
        // a new Endless game asks first; No returns, Continue resumes
        open(1, 22);
        assertTrue(menuText(22).indexOf("Leave the endless game") > 0);
        shot("abandon");
        back(main);
        FrameworkTest.choose(0);
        FrameworkTest.step("continued", () -> FrameworkTest.playing() && !popupOpen(), 5000);

        // jumping until the run ends: the fail (or top) popup, then fire shows the results
        assertTrue("run ends", Emu.keyUntil(Emu.FIRE, () -> GameScreen.gameState == 7 && popupOpen(), 90000));
        shot("fail");
        assertTrue(Emu.keyUntil(Emu.FIRE, () -> GameScreen.gameState == 1 && popupOpen(), 5000));
        assertTrue(text(GameScreen.popupPanel), text(GameScreen.popupPanel).indexOf("Score:") > 0);
        shot("results");
        back(main); // menu soft key

        // the cheat code typed in a menu opens the cheats page
        int[] cheat = {'2', '6', '2', '4', '3', '6', '8'};
        for (int i = 0; i < cheat.length; i++) {
            Emu.key(cheat[i]);
        }
        FrameworkTest.step("cheats page", () -> FrameworkTest.menu(20), 3000);
        assertTrue(DCTriangle.smCheatsOn);
        shot("cheats");
        back(main);
    }
}
