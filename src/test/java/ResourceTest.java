import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The resource files through the game's own loaders, the pages that show them, and the action level (45) played to
 * the win by a player's keys. One boot; the tests run in name order and follow each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourceTest {

    @BeforeClass
    public static void boot() throws Exception {
        assertTrue("main menu", Emu.toMainMenu(60000));
    }

    static Object gs(String name) throws Exception {
        return Emu.field(GameScreen.class, null, name);
    }

    /** Levels 38..45 parse in each slot to the last byte of r1 entry 0; in each language, strings with placeholders fill. */
    @Test(timeout = 30000)
    public void a_levelsAndStringsLoad() throws Exception {
        byte[] d = GameCanvas.loadResource(65536);
        int slot = CareerGame.selectedSlot;
        // the events' flags, made when a level first loads in play (GameScreen.updateGame)
        Field flags = GameScreen.class.getDeclaredField("powerupActive");
        flags.setAccessible(true);
        flags.set(null, new boolean[6]);
        try {
            for (int level = 38; level <= 45; level++) {
                for (int s = 0; s < 3; s++) {
                    CareerGame.selectedSlot = s;
                    String at = "level " + level + " slot " + s;
                    try {
                        GameScreen.loadLevel(Arrays.copyOf(d, d.length - 1), level);
                        fail(at + ": the parse stops before the end of the entry");
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // reads up to the last byte
                    }
                    GameScreen.loadLevel(d, level);
                    int tilt = ((int[]) gs("cameraState"))[2];
                    assertTrue(at + ": tilt " + tilt, tilt >= 1 && tilt <= 32);
                    assertTrue(at + ": target", GameScreen.levelTargets[level] > 0);
                    byte[][] layout = (byte[][]) gs("levelLayout");
                    byte[][] blocks = (byte[][]) gs("columnData");
                    int tile = ((Integer) gs("blockWidth")).intValue();
                    assertTrue(at + ": columns", layout.length >= 2);
                    for (int c = 0; c < layout.length; c++) {
                        byte[] b = blocks[layout[c][0]];
                        assertTrue(at + ": block of column " + c, b.length > 0 && b.length % tile == 0);
                        assertTrue(at + ": kind of column " + c, layout[c][2] % 10 < 4);
                    }
                    byte[][] events = (byte[][]) gs("eventTable");
                    for (int e = 0; e < events.length; e++) {
                        assertTrue(at + ": event type", events[e][0] >= 0 && events[e][0] <= 5);
                        assertTrue(at + ": event message", events[e][1] >= 0 && events[e][1] <= 8 || events[e][1] == 20);
                        assertTrue(at + ": event column", (events[e][3] & 0xFF) < layout.length);
                    }
                }
            }
        } finally {
            CareerGame.selectedSlot = slot;
            GameScreen.loadLevel(d, 38);
        }

        for (int lang = GameCanvas.getLanguageTable().length - 1; lang >= 0; lang--) {
            GameCanvas.setLanguage(lang);
            stringsOfLanguage();
        }
    }

    /** The current language's strings: every id up to 181 and the career's; the ones the code shows are not empty. */
    static void stringsOfLanguage() {
        int[] shown = {0, 1, 3, 20, 22, 31, 33, 34, 41, 41, 49, 49, 51, 51, 54, 54, 59, 77, 95, 104, 136, 141, 144, 166,
            169, 169, 173, 181};
        for (int i = 0; i < shown.length; i += 2) {
            for (int id = shown[i]; id <= shown[i + 1]; id++) {
                String s = GameCanvas.loadString(id);
                assertTrue("string " + id, s != null && s.length() > 0);
            }
        }
        for (int id = 131072; id <= 131074; id++) {
            assertTrue("purchase row " + id, GameCanvas.loadString(id).length() > 0);
        }
        // ids and the number of values they show (callers fill at least that many)
        int[] filled = {31, 7, 33, 2, 59, 10, 60, 10, 174, 1, 71, 1, 72, 2, 74, 1, 76, 3, 77, 4};
        for (int i = 0; i < filled.length; i += 2) {
            String[] values = new String[filled[i + 1]];
            for (int v = 0; v < values.length; v++) {
                values[v] = "<" + v + ">";
            }
            String text = GameCanvas.formatMessage(GameCanvas.loadString(filled[i]), values);
            assertEquals("placeholders left in string " + filled[i] + ": " + text, -1, text.indexOf('%'));
            for (int v = 0; v < values.length; v++) {
                assertTrue("value " + v + " shown by string " + filled[i] + ": " + text, text.indexOf(values[v]) >= 0);
            }
        }
        String about = GameCanvas.loadString(18);
        assertTrue("[ver] after a space in string 18", about.indexOf(" [ver]") > 0);
    }

    static MenuScreen menu() throws Exception {
        return ((MenuScreen[]) Emu.field(DCTriangle.class, null, "menus"))[DCTriangle.smCurrentMenu];
    }

    /** Selects the row of the shown menu with this command id and opens it (the page of that id, or play). */
    static void open(int id) throws Exception {
        Vector rows = (Vector) Emu.field(MenuScreen.class, menu(), "rows");
        int row = 0;
        while (((int[]) ((Object[]) rows.elementAt(row))[5])[1] != id) {
            row++;
        }
        for (int n = 0; menu().getSelectedIndex() != row && n < 20; n++) {
            Emu.key(Emu.DOWN);
        }
        assertTrue("page " + id, Emu.keyUntil(Emu.FIRE,
                () -> DCTriangle.smCurrentMenu == id || DCTriangle.smGameState != DCTriangle.GS_MENU, 5000));
    }

    /** Screenshot of the shown page; its title and texts are loaded, with no placeholder left. */
    static void page(String name) throws Exception {
        Thread.sleep(700);
        Emu.screenshot("target/shots/res-" + name + ".png");
        MenuScreen m = menu();
        Vector rows = (Vector) Emu.field(MenuScreen.class, m, "rows");
        Vector texts = new Vector();
        texts.addElement(Emu.field(MenuScreen.class, m, "title"));
        for (int i = 0; i < rows.size(); i++) {
            texts.addElement(((Object[]) rows.elementAt(i))[0]);
        }
        for (int i = 0; i < texts.size(); i++) {
            String t = (String) texts.elementAt(i);
            if (t != null) {
                assertTrue(name + " text " + i + ": " + t, t.trim().length() > 0 && t.indexOf('%') < 0 && t.indexOf("[ver]") < 0);
            }
        }
    }

    static void back(int menu) throws Exception {
        assertTrue("back to " + menu, Emu.keyUntil(Emu.SOFT_RIGHT, () -> DCTriangle.smCurrentMenu == menu, 5000));
    }

    /** Main menu, Help with its four topics, About: every label and page text shown. */
    @Test(timeout = 60000)
    public void b_menuPages() throws Exception {
        page("main");
        open(9);
        page("help");
        int[] topics = {11, 12, 13, 19};
        for (int i = 0; i < topics.length; i++) {
            open(topics[i]);
            page("help-" + topics[i]);
            back(9);
        }
        back(DCTriangle.MENU_MAIN);
        open(10);
        page("about");
        back(DCTriangle.MENU_MAIN);
    }

    /** Main menu, Endless: level 45 climbed to the top by fire presses timed on the seats, to the results. */
    @Test(timeout = 180000)
    public void c_actionLevelWon() throws Exception {
        // a bought game: the trial's play-time limit would stop the run in the purchase screens
        Emu.setPaid();
        open(108);
        assertTrue("level 45 loads", Emu.waitUntil(() -> DCTriangle.smGameState == DCTriangle.GS_PLAY
                && GameScreen.levelId == 45 && GameScreen.loadStep >= 100, 30000));
        assertTrue("level 45 played to its results", Bot.play(160000));
        Thread.sleep(700);
        Emu.screenshot("target/shots/res-45-results.png");
        assertEquals("results of a climb to the top", 59, GameScreen.popupParams[3]);
    }

    static short[] frames(int loopMs, int anchorX) {
        // F, then per frame: dur, w, h, cx, cy, K, K x {id, x, y, w, h}, M, M x {type, hi, lo, a, b, c, d}
        return new short[] {2, 100, 4, 4, 2, 2, 1, 0, 1, 1, 0, 0, 0, (short) loopMs, 8, 8, 4, 4, 1, 0, (short) anchorX, 2,
            0, 0, 1, 2, 0, 0, 0, 8, 8, 8, 8};
    }

    /** ResourceLoader's clock: each frame lasts its own duration; a loop runs on, a one-shot stops and finishes. */
    @Test(timeout = 5000)
    public void d_spriteFramesByDuration() {
        ResourceLoader s = new ResourceLoader(new short[][] {frames(300, 7)}, true);
        s.update(100);
        assertEquals("second frame after the first's 100 ms", 1, s.getShape());
        assertEquals("anchor of the second frame", 7, s.getAnchor(0)[0]);
        assertEquals("second frame's box", 8, s.getWidth());
        s.update(299);
        assertEquals("second frame for its 300 ms", 1, s.getShape());
        s.update(1);
        assertEquals("a loop starts over", 0, s.getShape());
        assertEquals("anchor of the first frame", 1, s.getAnchor(0)[0]);
        s.update(1000);
        assertFalse("a loop never finishes", s.isFinished());

        s.setVariant(0, false);
        s.update(399);
        assertFalse("a one-shot runs its last frame out", s.isFinished());
        s.update(1);
        assertTrue("a one-shot finishes", s.isFinished());
        s.update(1000);
        assertEquals("and stays on its last frame", 1, s.getShape());
    }
}
