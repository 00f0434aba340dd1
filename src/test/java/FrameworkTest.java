import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The game framework (DChocMIDlet, Util): the game loop with keys and soft keys, pause, the demo limit and exit. */
public class FrameworkTest {

    /** Waits for the condition; on a timeout fails with where the game is and saves target/shots/failed-framework.png. */
    static void step(String step, BooleanSupplier condition, long timeoutMs) throws Exception {
        if (!Emu.waitUntil(condition, timeoutMs)) {
            Emu.screenshot("target/shots/failed-" + step.replace(' ', '-') + ".png");
            fail(step + ": state " + DCTriangle.smGameState + ", menu " + DCTriangle.smCurrentMenu + ", game "
                    + GameScreen.gameState + ", screenIndex " + DChocMIDlet.screenIndex + ", current " + Emu.current());
        }
    }

    /** Moves the cursor of the menu on display to the row (down, wrapping) and activates it with fire. */
    static void choose(int row) throws Exception {
        int menu = DCTriangle.smCurrentMenu;
        assertTrue("row " + row + " of menu " + menu, DCTriangle.smMenuSelection[menu] == row
                || Emu.keyUntil(Emu.DOWN, () -> DCTriangle.smMenuSelection[menu] == row, 15000));
        assertTrue("leave menu " + menu, Emu.keyUntil(Emu.FIRE, () -> DCTriangle.smCurrentMenu != menu
                || DCTriangle.smGameState != DCTriangle.GS_MENU, 5000));
    }

    static boolean menu(int id) {
        return DCTriangle.smGameState == DCTriangle.GS_MENU && DCTriangle.smCurrentMenu == id && DCTriangle.smNextMenu == 0;
    }

    static boolean playing() {
        return DCTriangle.smGameState == DCTriangle.GS_PLAY && GameScreen.loadStep >= 100;
    }

    /**
     * A demo player with a SIM and a demo limit of 6 s (DCHOC-13): Endless runs frame by frame, fire makes the jump, the
     * pause soft key and the window losing the canvas open the pause menu and Continue resumes play; after 7 s of play
     * the purchase screens show, their Back returns to the main menu, and Exit -> Yes ends the program.
     */
    @Test(timeout = 150000)
    public void playPauseDemoLimitExit() throws Exception {
        System.setProperty("priterio.imsi", "234100000000001");
        System.setProperty("priterio.mcc", "234");
        System.setProperty("priterio.mnc", "10");
        assertTrue("main menu", Emu.toMainMenu(60000, "DCHOC-13", "6"));
        assertEquals(6000, DChocMIDlet.smDemoTimeMax);

        choose(1); // Endless
        step("endless loaded", () -> playing(), 10000);
        int time = DChocMIDlet.smDemoTime;
        step("frames run", () -> DChocMIDlet.smDemoTime > time + 200, 2000);
        assertTrue("fire jumps", Emu.keyUntil(Emu.FIRE, () -> GameScreen.autoPlay, 3000));
        Emu.screenshot("target/shots/fw-play.png");

        // the right soft key shows the pause role; it opens the pause menu, whose first row continues
        assertTrue("pause soft key", Emu.keyUntil(Emu.SOFT_RIGHT, () -> menu(DCTriangle.MENU_PAUSE), 3000));
        Emu.screenshot("target/shots/fw-pause.png");
        choose(0);
        step("continue", () -> playing(), 3000);

        // another screen covers the canvas (hideNotify -> pauseApp): the loop stops; shown again, the pause menu opens
        Displayable canvas = Emu.current();
        Display.getDisplay(Emu.midlet()).setCurrent(new Form("call"));
        Thread.sleep(300);
        int paused = DChocMIDlet.smDemoTime;
        Thread.sleep(500);
        assertEquals("no play while hidden", paused, DChocMIDlet.smDemoTime);
        Display.getDisplay(Emu.midlet()).setCurrent(canvas);
        step("pause menu after hide", () -> menu(DCTriangle.MENU_PAUSE), 3000);
        choose(0);
        step("continue after hide", () -> playing(), 3000);

        // the demo limit: the purchase screens take the display and hand back to the main menu
        step("purchase screens", () -> DChocMIDlet.screenIndex != 0 && Emu.current() != canvas, 15000);
        Emu.screenshot("target/shots/fw-demo-limit.png");
        assertTrue("purchase screens hand back",
                Emu.keyUntil(Emu.SOFT_RIGHT, () -> DChocMIDlet.screenIndex == 0, 10000));
        step("main menu after purchase", () -> menu(DCTriangle.MENU_MAIN), 5000);

        // Exit: any soft key on the main menu asks; Yes ends the program
        assertTrue("exit question", Emu.keyUntil(Emu.SOFT_RIGHT, () -> menu(4), 3000));
        Emu.screenshot("target/shots/fw-exit.png");
        Emu.key(Emu.SOFT_LEFT);
        step("destroyed", () -> !(Emu.midlet() instanceof DCTriangle), 5000);
    }
}
