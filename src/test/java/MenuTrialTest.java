import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The trial reminder's scenes (TrialReminder on MenuScreen) with a trial time of 30 s (DCHOC-11). */
public class MenuTrialTest {

    /** The text of the trial scene on display, once it shows (scene state 9, first frame builds it). */
    static String scene() throws Exception {
        FrameworkTest.step("trial scene", () -> DCTriangle.smGameState == 9 && scene(true), 40000);
        Thread.sleep(150);
        return MenuTest.text((MenuScreen) Emu.field(TrialReminder.class, GameCanvas.getGameState(), "currentMenu"));
    }

    static boolean scene(boolean shown) {
        try {
            return Emu.field(TrialReminder.class, GameCanvas.getGameState(), "currentMenu") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The launch scene counts the launches left; the main menu's trial row opens the trial info scene and Back returns;
     * when the trial time is up the time-up scene shows over the menu and its Exit ends the program.
     */
    @Test(timeout = 150000)
    public void launchInfoAndTimeUpScenes() throws Exception {
        Emu.start("DCHOC-11", "30", "DCHOC-12", "3", "Platform", null);
        assertTrue("notice", Emu.keyUntil(Emu.SOFT_LEFT, () -> DChocMIDlet.screenIndex == 0, 30000));
        String launch = scene();
        assertTrue(launch, launch.equals("Trial||This is a trial version.\\n3 launches left."));
        Emu.screenshot("target/shots/trial-launch.png");
        assertTrue(Emu.keyUntil(Emu.SOFT_LEFT, () -> FrameworkTest.menu(DCTriangle.MENU_SOUND_QUERY), 5000));
        assertTrue(Emu.keyUntil(Emu.SOFT_RIGHT, () -> DCTriangle.smGameState != DCTriangle.GS_MENU, 5000));
        FrameworkTest.step("main menu", () -> FrameworkTest.menu(DCTriangle.MENU_MAIN), 20000);

        assertTrue(MenuTest.menuText(DCTriangle.MENU_MAIN).startsWith("null|Get the full game|Endless|"));
        FrameworkTest.choose(0);
        String info = scene();
        assertTrue(info, info.endsWith("|Thank you for trying the game."));
        Emu.screenshot("target/shots/trial-info.png");
        assertTrue(Emu.keyUntil(Emu.SOFT_RIGHT, () -> DCTriangle.smGameState != 9, 5000));
        FrameworkTest.step("main menu again", () -> FrameworkTest.menu(DCTriangle.MENU_MAIN), 5000);

        String timeUp = scene();
        assertTrue(timeUp, timeUp.endsWith("|The trial time is up.\\nThank you for trying the game."));
        Emu.screenshot("target/shots/trial-time-up.png");
        Emu.key(Emu.SOFT_RIGHT);
        FrameworkTest.step("destroyed", () -> !(Emu.midlet() instanceof DCTriangle), 5000);
    }
}
