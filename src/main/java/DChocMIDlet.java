import com.priterio.MoMIDlet;
import com.priterio.ui.MScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Game framework: start-up through the billing screens, the game loop thread and the lifecycle
 * events. DCTriangle fills in the abstract methods.
 */
public abstract class DChocMIDlet extends MoMIDlet implements Runnable {

    private static DChocMIDlet instance;

    public static boolean isModeTest;
    public static String versionTag;
    /**
     * The billing screen on display; 0 means the game canvas has the display.
     */
    public static int screenIndex;
    public static boolean isAfterPurchaseIngame;
    /**
     * Demo play time in the current level and its limit, in ms. The limit is config value 13
     * (JAD DCHOC-13) in seconds.
     */
    public static int smDemoTime;
    public static int smDemoTimeMax = 60000;

    public boolean bRepaint = true;
    public boolean exitRequested;

    private boolean started;
    private boolean paused;
    private Thread loop;
    private static long lastFrame;
    private static long skipPauseUntil;
    private static boolean timerSkipped;

    public DChocMIDlet() {
        instance = this;
    }

    public static DChocMIDlet getInstance() {
        return instance;
    }

    public abstract void logicUpdate(int realDeltaTime);

    public abstract void doDraw(Graphics g);

    public abstract void keyEventOccurred(int keyCode, int type);

    public abstract void pointerEventOccurred(int x, int y, int type);

    /**
     * 0 pause, 1 resume, 2 restart, 5 trial time up.
     */
    public abstract void appEventOccurred(int event);

    public abstract void cleanUpAfterExit();

    /**
     * The first call starts the billing screens, which hand over through resumeToMIDlet. Later
     * calls resume a paused game while the canvas has the display.
     */
    public void startApp() {
        if (!started) {
            started = true;
            versionTag = getAppProperty("MIDlet-Version");
            GameCanvas.setMidlet(this);
            loadSystem();
            GameCanvas.initLanguages();
            String demoLimit = GameCanvas.getConfigValue(13);
            if (demoLimit != null) {
                smDemoTimeMax = Integer.parseInt(demoLimit) * 1000;
            }
            screenIndex = 1;
            new MScreen(this).showFirstScreen();
        } else if (paused && screenIndex == 0) {
            paused = false;
            resetTimers();
            appEventOccurred(1);
        }
    }

    /**
     * A pause within a second of skipManualPause comes from the game's own I/O and is ignored,
     * as is one before the game loop runs.
     */
    public void pauseApp() {
        if (paused || loop == null || System.currentTimeMillis() < skipPauseUntil) {
            return;
        }
        paused = true;
        GameCanvas.stopMusic();
        appEventOccurred(0);
    }

    public void destroyApp(boolean unconditional) {
        exitRequested = true;
    }

    public void resumeToMIDlet() {
        screenIndex = 0;
        GameCanvas.showCanvas(true);
        resetTimers();
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        } else {
            paused = false;
            isAfterPurchaseIngame = false;
            appEventOccurred(1);
        }
    }

    /**
     * One frame about every 30 ms: the game update, the repaint, then the trial timer. Time spent
     * in a frame that called skipTimer is not counted in the next delta.
     */
    public void run() {
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            int delta = (int) (now - lastFrame);
            lastFrame = now;
            if (!paused) {
                bRepaint = true;
                logicUpdate(delta);
                GameCanvas.forceRepaint();
                GameCanvas.getGameState().tick(delta);
            }
            if (timerSkipped) {
                timerSkipped = false;
                lastFrame = System.currentTimeMillis();
            }
            try {
                Thread.sleep(Math.max(5, 30 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
        cleanUpAfterExit();
        GameCanvas.stopMusic();
        notifyDestroyed();
    }

    public static void skipTimer() {
        timerSkipped = true;
    }

    public static void skipManualPause() {
        skipPauseUntil = System.currentTimeMillis() + 1000;
    }

    public void resetTimers() {
        lastFrame = System.currentTimeMillis();
    }

    public static void setCurrent(Displayable d) {
        Display.getDisplay(getInstance()).setCurrent(d);
    }

    public static void openBrowser(String url) {
        try {
            getInstance().platformRequest(url);
        } catch (Exception e) {
        }
    }

    public MenuScreen getNewMenuObject() {
        return new MenuScreen();
    }

    public void show(int screen) {
        screenIndex = screen;
        MScreen.getMScreen().show(screen);
    }

    /**
     * screenIndex stays non-zero until the billing screens hand back through resumeToMIDlet.
     */
    public static void billingStart() {
        screenIndex = 1;
        MScreen.getMScreen().start();
    }
}
