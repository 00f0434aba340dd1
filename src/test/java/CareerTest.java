/*
 * Runs the career flow in one booted emulator, with tests that depend on each other:
 * NAME_ASCENDING makes the a_ to d_ prefixes the run order. Each test starts where the one before
 * it stopped: a leaves level 2 running, b returns to the main menu, c reads the score that a won
 * and b kept, and d starts a new career. The helpers read the menu rows and the static fields of
 * DCTriangle, CareerGame and GameScreen to find out when a screen is ready.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career's jobs in one session, in order: play and win a level, quit and continue, high scores, new career. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    static final String SHOTS = "target/shots/career-";

    /**
     * A row is an Object[] whose slot 0 holds the label and slot 5 an int[] with the command id at
     * index 1; an index below zero gives the highlighted row.
     */
    static Object[] row(int index) throws Exception {
        MenuScreen m = ((MenuScreen[]) Emu.field(DCTriangle.class, null, "menus"))[DCTriangle.smCurrentMenu];
        return (Object[]) ((Vector) Emu.field(MenuScreen.class, m, "rows")).elementAt(index < 0 ? m.getSelectedIndex() : index);
    }

    /** Moves the highlight in the current menu down to the row with this id and presses fire. */
    static void choose(int id) throws Exception {
        // Taken before the wait so that fire can tell when it has left this menu.
        int menu = DCTriangle.smCurrentMenu;
        Emu.waitUntil(() -> DCTriangle.smGameState == DCTriangle.GS_MENU, 5000);
        Thread.sleep(300);
        // Checks at most 12 rows, moving down one each turn, before failing.
        for (int i = 0; i < 12; i++) {
            if (((int[]) row(-1)[5])[1] == id) {
                // Presses fire again until the game leaves the menu state or another menu opens,
                // so a press that lands during a transition is not lost.
                Emu.keyUntil(Emu.FIRE, () -> DCTriangle.smGameState != DCTriangle.GS_MENU || DCTriangle.smCurrentMenu != menu, 3000);
                return;
            }
            Emu.key(Emu.DOWN);
        }
        fail("menu " + menu + " has no row " + id);
    }

    static boolean careerScreen() {
        return DCTriangle.smGameState == DCTriangle.GS_PLAY && DCTriangle.smGameMode == DCTriangle.GAME_MODE_CAREER
                && CareerGame.stage == 4 && CareerGame.progress >= 100 && GameScreen.popupProgress == 0;
    }

    static void waitFor(String what, java.util.function.BooleanSupplier c, long ms) throws Exception {
        if (!Emu.waitUntil(c, ms)) {
            Emu.screenshot(SHOTS + "failed.png");
            fail(what + ": state " + DCTriangle.smGameState + " menu " + DCTriangle.smCurrentMenu + " mode "
                    + DCTriangle.smGameMode + " stage " + CareerGame.stage + " phase " + CareerGame.phase);
        }
        // After success it pauses 200 ms before the caller goes on.
        Thread.sleep(200);
    }

    /** Starts the highlighted level with fire and plays it through with the Bot; the result popup is then open. */
    static void playLevel(int levelId) throws Exception {
        assertTrue("level starts", Emu.keyUntil(Emu.FIRE, () -> DCTriangle.smGameMode == DCTriangle.GAME_MODE_ACTION, 3000));
        assertEquals(levelId, GameScreen.levelId);
        assertTrue("level " + levelId + " won", Bot.play(240000));
        // Stage 11 with popupProgress 500 is the result popup fully open.
        waitFor("result popup", () -> CareerGame.stage == 11 && GameScreen.popupProgress == 500, 10000);
    }

    @BeforeClass
    public static void boot() throws Exception {
        assertTrue(Emu.toMainMenu(60000, "DCHOC-10", null)); // no distributor trial: its saving is off
        // Makes every later test run in paid mode.
        Emu.setPaid();
    }

    @Test(timeout = 300000)
    public void a_careerLevelPlayedWonKeptNextOpen() throws Exception {
        choose(102);
        waitFor("career screen", CareerTest::careerScreen, 10000);
        Emu.screenshot(SHOTS + "a1-screen.png");
        // A fresh career in a fresh session starts at score 0.
        assertEquals(0, CareerGame.getCareerScore());

        playLevel(38);
        Emu.screenshot(SHOTS + "a2-result.png");
        int points = CareerGame.totalScore;
        assertTrue(points > 0);
        // The popup's first argument shows the level's total as text.
        assertEquals(Integer.toString(points), GameScreen.popupArgs[0]);
        // Fire closes the popup; the career score must then equal the level's points.
        assertTrue(Emu.keyUntil(Emu.FIRE, CareerTest::careerScreen, 5000));
        Emu.screenshot(SHOTS + "a3-kept.png");
        assertEquals(points, CareerGame.getCareerScore());

        // level 2 is open now, and highlighted
        assertTrue(Emu.keyUntil(Emu.FIRE, () -> DCTriangle.smGameMode == DCTriangle.GAME_MODE_ACTION, 3000));
        assertEquals(39, GameScreen.levelId);
        waitFor("level 2 loaded", () -> GameScreen.loadStep >= 100, 20000);
        Emu.screenshot(SHOTS + "a4-level2.png");
    }

    static boolean mainMenu() {
        return DCTriangle.smGameState == DCTriangle.GS_MENU && DCTriangle.smCurrentMenu == DCTriangle.MENU_MAIN;
    }

    /** Back (pause) and quit from the pause menu to the main menu. */
    static void quit() throws Exception {
        assertTrue("pause", Emu.keyUntil(Emu.SOFT_RIGHT, () -> DCTriangle.smGameState == DCTriangle.GS_MENU
                && DCTriangle.smCurrentMenu == DCTriangle.MENU_PAUSE, 5000));
        Thread.sleep(300);
        Emu.screenshot(SHOTS + "pause.png");
        assertTrue("quit", Emu.keyUntil(Emu.SOFT_RIGHT, CareerTest::mainMenu, 5000));
    }

    @Test(timeout = 120000)
    public void b_careerContinuedAfterQuit() throws Exception {
        int score = CareerGame.getCareerScore();
        // Level 2 is still running from test a.
        quit(); // from level 2
        choose(102); // Career: leave level 2 (question: yes)
        // Menu 21 is the question about leaving the open level; SOFT_LEFT answers yes.
        waitFor("abandon question", () -> DCTriangle.smCurrentMenu == 21, 5000);
        Emu.screenshot(SHOTS + "b1-abandon.png");
        assertTrue(Emu.keyUntil(Emu.SOFT_LEFT, CareerTest::careerScreen, 10000));
        assertEquals(score, CareerGame.getCareerScore());

        quit(); // from the career screen
        Emu.screenshot(SHOTS + "b2-main.png");
        // Row 107 resumes the career with the same score, and level 39 is offered again.
        choose(107); // Continue
        waitFor("career screen", CareerTest::careerScreen, 10000);
        Emu.screenshot(SHOTS + "b3-continued.png");
        assertEquals(score, CareerGame.getCareerScore());
        assertTrue(Emu.keyUntil(Emu.FIRE, () -> DCTriangle.smGameMode == DCTriangle.GAME_MODE_ACTION, 3000));
        assertEquals(39, GameScreen.levelId);
        quit();
    }

    @Test(timeout = 60000)
    public void c_careerHighScores() throws Exception {
        choose(14);
        // Row 14 opens a submenu and row 16 opens the career table, menu 16.
        choose(16);
        waitFor("career table", () -> DCTriangle.smCurrentMenu == 16, 5000);
        Emu.screenshot(SHOTS + "c-table.png");
        // The top row must end with a space and then the current career score.
        assertTrue((String) row(0)[0], ((String) row(0)[0]).endsWith(" " + CareerGame.getCareerScore()));
        assertTrue(Emu.keyUntil(Emu.SOFT_RIGHT, CareerTest::mainMenu, 5000));
    }

    @Test(timeout = 60000)
    public void d_newCareerFromOptions() throws Exception {
        choose(6);
        // Row 8 under Options asks for confirmation in menu 8; SOFT_LEFT confirms and returns to
        // the main menu.
        choose(8);
        waitFor("question", () -> DCTriangle.smCurrentMenu == 8, 5000);
        Emu.screenshot(SHOTS + "d1-question.png");
        assertTrue(Emu.keyUntil(Emu.SOFT_LEFT, CareerTest::mainMenu, 5000));
        choose(102);
        waitFor("career screen", CareerTest::careerScreen, 10000);
        Emu.screenshot(SHOTS + "d2-new.png");
        assertEquals(0, CareerGame.getCareerScore());
        assertTrue(Emu.keyUntil(Emu.FIRE, () -> DCTriangle.smGameMode == DCTriangle.GAME_MODE_ACTION, 3000));
        // The new career starts again at level 38, with score 0.
        assertEquals(38, GameScreen.levelId);
    }
}
