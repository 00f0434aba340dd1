package com.priterio;

import java.io.InputStream;

/**
 * The purchase screens' texts. A language pack is the resource languageFilename + code + ".txt"
 * (e.g. /priterio-en.txt), read with readLines: one line per text, "id<TAB>text", ASCII, LF; '~' in
 * a text is a forced line break.
 */
public class MoLanguage {

    private static String[] texts = null;
    private static String current = null;

    public MoLanguage() {
        setLanguage(RecordStoreManager.language);
    }

    public static String getString(int id) {
        if (texts == null || id < 0 || id >= texts.length)
            return null;
        return texts[id];
    }

    /** Switches to the pack of the code; keeps the current texts when there is no such pack. */
    public void setLanguage(String code) {
        String[] lines = GameConfig.instance.readLines(fileName(code));
        if (lines == null || lines.length == 0)
            return;
        int[] ids = new int[lines.length];
        int max = -1;
        for (int i = 0; i < lines.length; i++) {
            ids[i] = -1;
            try {
                ids[i] = Integer.parseInt(lines[i].substring(0, lines[i].indexOf('\t')));
            } catch (Exception e) {
            }
            if (ids[i] > max)
                max = ids[i];
        }
        String[] t = new String[max + 1];
        for (int i = 0; i < lines.length; i++) {
            if (ids[i] >= 0)
                t[ids[i]] = lines[i].substring(lines[i].indexOf('\t') + 1);
        }
        texts = t;
        current = code;
    }

    /**
     * The first code whose pack exists and that the phone locale starts with, else the first code
     * whose pack exists, else null.
     */
    public static String findMatchingLanguage(String[] codes) {
        String locale = RecordStoreManager.getSystemProperty("microedition.locale");
        String found = null;
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i].trim();
            InputStream in = MoLanguage.class.getResourceAsStream(fileName(code));
            if (in == null)
                continue;
            try {
                in.close();
            } catch (Exception e) {
            }
            if (locale != null && locale.startsWith(code))
                return code;
            if (found == null)
                found = code;
        }
        return found;
    }

    /** True while the default (international) pack is in use. */
    public static boolean isIntlMode() {
        return current == null || current.equals(RecordStoreManager.language);
    }

    private static String fileName(String code) {
        return RecordStoreManager.languageFilename + code + ".txt";
    }
}
