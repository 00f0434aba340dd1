/**
 * Static shortcuts to GameCanvas for the game screens.
 */
public final class Util {

    public static int getScreenWidth() {
        return GameCanvas.getScreenWidth();
    }

    public static int getScreenHeight() {
        return GameCanvas.getScreenHeight();
    }

    public static String loadString(int id) {
        return GameCanvas.loadString(id);
    }

    public static byte[] loadResource(int id) {
        return GameCanvas.loadResource(id);
    }

    public static String formatString(String template, String[] values) {
        return GameCanvas.formatMessage(template, values);
    }

    public static void stopMusic() {
        GameCanvas.stopMusic();
    }

    public static void stopPlayer() {
        GameCanvas.stopPlayer();
    }

    public static void resetSoftKeys() {
        GameCanvas.resetSoftKeys();
    }

    public static void setSoftKey(int role, int position) {
        GameCanvas.setSoftKey(role, position);
    }

    /**
     * Height of the soft-key bar at the bottom of the screen.
     */
    public static int getSoftKeyBarHeight() {
        return GameCanvas.getLineHeight();
    }

    /**
     * Keypad digit for a key code; game actions map to 2, 4, 5, 6 and 8.
     */
    public static int getGameAction(int keyCode) {
        return GameCanvas.getKey(keyCode);
    }

    /**
     * Priority of a soft-key role: 0 is fire, 2 is back.
     */
    public static int getSoftKey(int role) {
        return GameCanvas.getSoftKeyPriority(role);
    }

    /**
     * Releases every held key.
     */
    public static void resetInput() {
        GameCanvas.flushKeys(0);
    }
}
