import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class StartTest {

    /** Waits for the step's condition; on a timeout fails with where the game is and saves target/shots/failed.png. */
    private static void step(String step, BooleanSupplier condition, long timeoutMs) throws Exception {
        if (!Emu.waitUntil(condition, timeoutMs)) {
            Emu.screenshot("target/shots/failed.png");
            fail(step + ": state " + DCTriangle.smGameState + ", menu " + DCTriangle.smCurrentMenu + ", screenIndex "
                    + DChocMIDlet.screenIndex + ", current " + Emu.current());
        }
    }

    private static boolean splash() {
        return Emu.current().getClass().getName().equals("com.priterio.ui.SplashCanvas");
    }

    /** A fresh start: library splash, notice, game loading, language, trial reminder, sound question, splashes, main menu. */
    @Test(timeout = 120000)
    public void freshStartReachesMainMenu() throws Exception {
        Emu.start();
        step("library splash", () -> splash(), 10000);
        step("notice after the splash",
                () -> Emu.current() != null && !splash(), 20000);
        step("a billing screen is up", () -> DChocMIDlet.screenIndex != 0, 0);
        Emu.screenshot("target/shots/notice.png");

        // accept the notice (left soft key = its first command) until the game has the display
        assertTrue("game canvas after the notice", Emu.keyUntil(Emu.SOFT_LEFT, () -> DChocMIDlet.screenIndex == 0, 5000));

        // loading ends in the language menu (1) of the two-language build, then the trial reminder scene (9)
        step("language menu", () -> DCTriangle.smGameState == DCTriangle.GS_MENU && DCTriangle.smCurrentMenu == 1, 20000);
        Emu.screenshot("target/shots/language.png");
        assertTrue("language chosen", Emu.keyUntil(Emu.FIRE, () -> DCTriangle.smGameState != DCTriangle.GS_MENU, 5000));
        step("trial reminder", () -> DCTriangle.smGameState == 9, 20000);
        Thread.sleep(300); // the scene shows from its second frame
        Emu.screenshot("target/shots/trial.png");
        assertTrue("trial reminder closes", Emu.keyUntil(Emu.SOFT_LEFT, () -> DCTriangle.smGameState != 9, 5000));
        step("sound question", () -> DCTriangle.smGameState == DCTriangle.GS_MENU
                && DCTriangle.smCurrentMenu == DCTriangle.MENU_SOUND_QUERY, 20000);
        Emu.screenshot("target/shots/sound.png");
        assertTrue("sound answered", Emu.keyUntil(Emu.SOFT_RIGHT, () -> DCTriangle.smGameState != DCTriangle.GS_MENU, 5000));
        step("splash 3", () -> DCTriangle.smGameState == 3, 10000);
        step("splash 4", () -> DCTriangle.smGameState == 4, 10000);
        step("main menu", () -> DCTriangle.smGameState == DCTriangle.GS_MENU
                && DCTriangle.smCurrentMenu == DCTriangle.MENU_MAIN, 20000);
        Emu.screenshot("target/shots/main-menu.png");
    }
}
