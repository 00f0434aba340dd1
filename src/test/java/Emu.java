import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: boots the real MIDlet DCTriangle in MicroEmulator without a window, in this JVM, with the app classes
 * on the system class loader (tests read statics directly), RMS in memory and the JAD template's properties.
 * One boot per JVM (app statics stay on the system class loader); surefire forks a fresh JVM per test class.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Emu {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static final String TEMPLATE = "src/main/jad/DCTriangle.jad";

    /** The row that toMainMenu picks in the first-run language list (the JAD's Platform 7 offers two). */
    public static int language = 0;

    private static EmulatorContext context;
    private static Process stub;
    private static File recordHome;

    /** Before start: keeps the record stores in files under home (as user.home) instead of memory, so that a later boot
     *  in another JVM (runJvm) with the same home finds them: a restart of the program. */
    public static void keepRecords(File home) {
        recordHome = home;
    }

    /** Runs main of a test class in a fresh JVM with this classpath, keeping the record stores under home; its exit code. */
    public static int runJvm(Class main, File home, String... args) throws Exception {
        List cmd = new ArrayList(Arrays.asList(new String[] {System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Demu.home=" + home.getAbsolutePath(), "-cp",
                System.getProperty("java.class.path"), main.getName()}));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    /** Boots with the template's properties. */
    public static void start() throws Exception {
        start(new String[0]);
    }

    /** Boots with the template's properties, overridden by name/value pairs (a null value drops the property). */
    public static void start(String... overrides) throws Exception {
        if (context != null) {
            throw new IllegalStateException("the MIDlet boots once per JVM");
        }
        System.setProperty("java.awt.headless", "true");
        if (recordHome == null && System.getProperty("emu.home") != null) {
            recordHome = new File(System.getProperty("emu.home"));
        }
        if (recordHome != null) {
            System.setProperty("user.home", recordHome.getAbsolutePath());
        }
        Map props = jad(TEMPLATE);
        for (int i = 0; i + 1 < overrides.length; i += 2) {
            if (overrides[i + 1] == null) {
                props.remove(overrides[i]);
            } else {
                props.put(overrides[i], overrides[i + 1]);
            }
        }
        File file = File.createTempFile("emu", ".jad");
        file.deleteOnExit();
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            out.println(e.getKey() + ": " + e.getValue());
        }
        out.close();

        // the same parts as org.microemu.app.Headless
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        List args = new ArrayList(Arrays.asList(new String[] {"--appclassloader", "system", "--rms", recordHome != null ? "file" : "memory",
                "--resizableDevice", "240", "320", "DCTriangle", "--propertiesjad", file.getAbsolutePath()}));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        common.initMIDlet(true);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
    }

    /**
     * Boots (start(overrides)) and answers the first screens as a player would, until the game's main menu shows:
     * the library's notice (left soft key), the trial reminder scene, the language list (row language), the sound
     * question (right soft key: sound off). False after timeoutMs.
     */
    public static boolean toMainMenu(long timeoutMs, String... overrides) throws Exception {
        start(overrides);
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (DCTriangle.smGameState == DCTriangle.GS_MENU && DCTriangle.smCurrentMenu == DCTriangle.MENU_MAIN) {
                return true;
            }
            Displayable d = current();
            if (DChocMIDlet.screenIndex != 0 && d != null && d.getClass().getName().equals("com.priterio.ui.DialogCanvas")) {
                key(SOFT_LEFT);
            } else if (DCTriangle.smGameState == 9) {
                key(SOFT_LEFT);
            } else if (DCTriangle.smGameState == DCTriangle.GS_MENU && DCTriangle.smCurrentMenu == 1) {
                key(DCTriangle.smMenuSelection[1] == language ? FIRE : DOWN);
            } else if (DCTriangle.smGameState == DCTriangle.GS_MENU
                    && DCTriangle.smCurrentMenu == DCTriangle.MENU_SOUND_QUERY) {
                key(SOFT_RIGHT);
            }
            Thread.sleep(300);
        }
        return false;
    }

    /** A private field of the app (static when obj is null), read as the tests need it. */
    public static Object field(Class c, Object obj, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(obj);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The paid state, set and stored by test code (only tests may), as a right unlock code would. */
    public static void setPaid() throws Exception {
        java.lang.reflect.Field f = Class.forName("com.priterio.RecordStoreManager").getDeclaredField("mode");
        f.setAccessible(true);
        f.setInt(null, 1);
        com.priterio.MoMIDlet.con.saveRecord(1);
    }

    /** The JAD's properties in file order. */
    public static Map jad(String path) throws Exception {
        Map props = new LinkedHashMap();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        in.close();
        return props;
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** The Displayable on the screen, or null. */
    public static Displayable current() {
        DisplayAccess d = displayAccess();
        return d == null ? null : d.getCurrent();
    }

    private static J2SEButton button(int keyCode) {
        for (Iterator it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
            Object b = it.next();
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        return null;
    }

    /** Presses a key by MIDP key code, as the device's button does (soft keys fire the commands they show). */
    public static void press(int keyCode) {
        J2SEButton b = button(keyCode);
        if (b != null) {
            ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(b, '\0');
        } else {
            displayAccess().keyPressed(keyCode);
        }
    }

    public static void release(int keyCode) {
        J2SEButton b = button(keyCode);
        if (b != null) {
            ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(b, '\0');
        } else {
            displayAccess().keyReleased(keyCode);
        }
    }

    /** Press, short hold, release, short pause. */
    public static void key(int keyCode) throws InterruptedException {
        press(keyCode);
        Thread.sleep(80);
        release(keyCode);
        Thread.sleep(150);
    }

    /** Presses the key, again every 700 ms (the game drops keys for a few frames after a change), until the condition holds. */
    public static boolean keyUntil(int keyCode, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            key(keyCode);
            if (waitUntil(condition, 700)) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Turns the resizable device's screen to w x h, as the window's Resize does. */
    public static void resize(int w, int h) {
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(
                new org.microemu.device.impl.Rectangle(0, 0, w, h));
        displayAccess().sizeChanged();
    }

    public static void pointerPress(int x, int y) {
        displayAccess().pointerPressed(x, y);
    }

    public static void pointerRelease(int x, int y) {
        displayAccess().pointerReleased(x, y);
    }

    public static void tap(int x, int y) throws InterruptedException {
        pointerPress(x, y);
        Thread.sleep(80);
        pointerRelease(x, y);
        Thread.sleep(150);
    }

    /** Polls the condition every 20 ms; true once it holds, false after timeoutMs. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Writes the screen as last painted (display area, with soft-key bar unless full screen) to a PNG file; null when
     *  nothing is painted within 10 s (a busy machine paints late). */
    public static File screenshot(String path) throws Exception {
        if (!waitUntil(() -> context.getDisplayComponent().getDisplayImage() != null, 10000)) {
            return null;
        }
        J2SEMutableImage shown = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Image src = shown.getImage();
        BufferedImage img = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        ImageIO.write(img, "png", file);
        return file;
    }

    /**
     * Starts the loopback stand-in (java stubs/StubServer.java 0) and points this JVM's HTTP at it
     * (http.proxyHost/http.proxyPort). Returns the port. Stopped when the JVM exits.
     */
    public static int startStub() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        stub = new ProcessBuilder(java, "stubs/StubServer.java", "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stub.destroy()));
        final BufferedReader in = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
        String line = in.readLine();
        if (line == null || !line.startsWith("listening ")) {
            throw new IllegalStateException("stub server did not start: " + line);
        }
        Thread drain = new Thread(() -> {
            try {
                for (String l; (l = in.readLine()) != null;) {
                    System.out.println("[stub] " + l);
                }
            } catch (Exception e) {
                // stub gone
            }
        });
        drain.setDaemon(true);
        drain.start();
        String port = line.substring("listening ".length()).trim();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        return Integer.parseInt(port);
    }
}
