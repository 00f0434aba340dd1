/*
 * A full-screen canvas and a static toolkit for the game. It turns key and pointer input into
 * keyEventOccurred and pointerEventOccurred calls on the midlet. It draws the midlet's frame with
 * soft-key labels on top, and loads packed resources, localized strings, music and saved records.
 * setMidlet must run first to create the one shared canvas, and initLanguages must run before soft
 * keys or the menu font are used. Resource and most string lookups share one cached bank buffer,
 * so loading another bank replaces what readBankEntry reads. Saved data is a name-to-bytes table
 * serialized into record 1 of the "trs" record store.
 */
import com.priterio.MoMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the listener on every player made by createPlayer; its playerUpdate handler does
 * nothing.
 */
public final class GameCanvas extends Canvas implements PlayerListener {

    /**
     * Receives every input event and lifecycle call from the canvas; set by setMidlet.
     */
    private static DChocMIDlet midlet;

    /**
     * The held-key buffer starts with five slots, and keyCount of -1 means no key is held, since
     * keyCount is the index of the last held key.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        keyBuffer = new int[5];
        keyCount = -1;
    }

    /**
     * Records the key as held, then forwards it. Soft keys -6 and -7 become the role shown on that
     * side and are sent with type 3. For example, pressing -6 while leftSoftKey is 4 sends
     * keyEventOccurred(4, 3), and with no left key set nothing is sent.
     */
    protected final void keyPressed(int key) {
        flushKeys(3);
        keyCount++;
        // The buffer grows by one slot only when full, so a sixth held key grows it from 5 to 6
        // slots.
        if (keyCount >= keyBuffer.length) {
            int[] temp = keyBuffer;
            keyBuffer = new int[keyBuffer.length + 1];
            System.arraycopy(temp, 0, keyBuffer, 0, temp.length);
        }
        keyBuffer[keyCount] = key;
        switch (key) {
            case -6:
                if (leftSoftKey != -1) {
                    midlet.keyEventOccurred(leftSoftKey, 3);
                    return;
                }
                break;
            case -7:
                if (rightSoftKey != -1) {
                    midlet.keyEventOccurred(rightSoftKey, 3);
                    return;
                }
                break;
            default:
                midlet.keyEventOccurred(key, 0);
                break;
        }
    }

    /**
     * Null players are ignored, and any error from close is swallowed.
     */
    private static void closePlayer(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns 0 while DCTriangle.isModeTest is set, otherwise the height of the shared canvas,
     * which must already exist.
     */
    public static int getScreenHeight() {
        return DCTriangle.isModeTest ? 0 : canvas.getHeight();
    }

    /**
     * Reads and decodes the whole record store on each call, so it returns null when the name is
     * absent or the store cannot be read.
     */
    public static byte[] loadRecordData(String name) {
        DChocMIDlet.skipManualPause();
        DChocMIDlet.skipTimer();

        Hashtable table = loadRecordStore();
        return (byte[]) table.get(name);
    }

    /**
     * The id packs the bank number in its high 16 bits and the entry index in its low 16, so
     * 0x00030005 reads entry 5 of bank "r3".
     */
    public static byte[] loadResource(int id) {
        if (id != -1) {
            int bankId = id >>> 16;
            int index = id & 0xFFFF;
            loadBank("r" + bankId);
            return readBankEntry(index);
        }
        return null;
    }

    /**
     * Prefetches unless the player is already in the PREFETCHED state (300). If createPlayer
     * returned null, the resulting exception is swallowed and null is returned.
     */
    private static Player startPlayer(int id, int loops) {
        Player player = null;
        try {
            player = createPlayer(id);
            if (player.getState() != 300) {
                player.prefetch();
            }
            player.setLoopCount(loops);
            player.start();
        } catch (Exception ex) {
        }
        return player;
    }

    public static int getLanguage() {
        return languageIndex;
    }

    public static String[][] getLanguageTable() {
        return languageEntries;
    }

    // Bank layout: total length, entry count, then a table of entry offsets.
    private static byte[] readBankEntry(int index) {
        // Entry offsets are 4-byte values starting at byte 8, so index 1 reads its start from byte
        // 12 and its end from the next offset at byte 16.
        int totalLen = bankData.length;
        int count = readInt(4);
        int offsetStart = readInt(8 + (index << 2));
        int length;
        // The last entry has no following offset, so it runs to the end of the bank.
        if (index == count - 1) {
            length = totalLen - offsetStart;
        } else {
            length = readInt(8 + (index << 2) + 4) - offsetStart;
        }
        byte[] buffer = new byte[length];
        System.arraycopy(bankData, offsetStart, buffer, 0, length);
        return buffer;
    }

    /**
     * Replaces only the first match of each placeholder. For example, "Score %0U of %1U" with
     * {"3", "10"} gives "Score 3 of 10". On any error, including null values, the template comes
     * back as far as it was replaced.
     */
    public static String formatMessage(String template, String[] values) {
        try {
            if (values.length == 1) {
                template = replaceFirst(template, "%U", values[0]);
            } else {
                for (int i = 0; i < values.length; i++) {
                    template = replaceFirst(template, "%" + i + "U", values[i]);
                }
            }
        } catch (Exception ex) {
        }
        return template;
    }

    /**
     * paint draws only while forcePaint is set, and serviceRepaints blocks until that paint is
     * done before the flag is cleared.
     */
    public static void forceRepaint() {
        forcePaint = true;
        canvas.repaint();
        canvas.serviceRepaints();
        forcePaint = false;
    }

    /**
     * Only the two-argument saveRecord checks this flag.
     */
    public static void setSaveEnabled(boolean enabled) {
        saveDisabled = !enabled;
    }

    /**
     * The first showNotify after showCanvas is skipped. Otherwise the midlet is restarted, with
     * any error swallowed.
     */
    protected final void showNotify() {
        if (skipShowNotify) {
            skipShowNotify = false;
            return;
        }
        try {
            midlet.startApp();
        } catch (Throwable ex) {
        }
    }

    public static Image loadImage(int id) {
        Image image = null;
        // An id of -1 gives null without touching any bank.
        if (id != -1) {
            byte[] data = loadResource(id);
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    /**
     * The file holds a count byte, then strings that each start with a signed length byte, and a
     * negative length ends the list, so each string is at most 127 bytes. The file is read again
     * on every call.
     */
    private static void loadStringBank(String filename) {
        try {
            DataInputStream in = new DataInputStream(canvas.getClass().getResourceAsStream(filename + ".bin"));
            stringBank = new String[in.read()];
            int index = 0;
            int length;
            while ((length = in.readByte()) >= 0) {
                byte[] buffer = new byte[length];
                in.readFully(buffer);
                try {
                    stringBank[index] = new String(buffer, "UTF-8");
                } catch (Exception ex) {
                }
                index++;
            }
            in.close();
        } catch (Exception ex) {
            // stringBank is already assigned, so strings read before an error stay available.
            return;
        }
    }

    /**
     * Returns at once when the named bank is already cached. The first four bytes of the file give
     * the total length, including those four bytes.
     */
    private static void loadBank(String file) {
        if (file.equals(loadedBank)) {
            return;
        }

        DChocMIDlet.skipManualPause();
        DChocMIDlet.skipTimer();

        loadedBank = file;
        try {
            bankData = new byte[4];
            InputStream in = canvas.getClass().getResourceAsStream(file);
            in.read(bankData, 0, 4);
            int total = readInt(0);
            int filled = 4;
            // The buffer is reallocated at full size and filled from offset 4 on, and
            // readBankEntry then takes the bank size from the array length.
            bankData = new byte[total];
            while (filled < total) {
                filled += in.read(bankData, filled, total - filled);
            }
            in.close();
        } catch (Exception ex) {
            // Clearing the cache on failure makes the next call for this name try the file again.
            loadedBank = null;
            bankData = null;
        }
    }

    /**
     * Digit, star and pound keys pass through. Others map by game action onto the number pad, so
     * UP gives KEY_NUM2, FIRE gives KEY_NUM5, and any unmapped key gives 0.
     */
    public static int getKey(int key) {
        if ((key >= KEY_NUM0 && key <= KEY_NUM9) || key == KEY_STAR || key == KEY_POUND) {
            return key;
        } else {
            int code = 0;
            try {
                code = canvas.getGameAction(key);
            } catch (Exception ex) {
            }
            if (code != 0) {
                if (code == FIRE) {
                    return KEY_NUM5;
                }
                if (code == UP) {
                    return KEY_NUM2;
                }
                if (code == DOWN) {
                    return KEY_NUM8;
                }
                if (code == LEFT) {
                    return KEY_NUM4;
                }
                if (code == RIGHT) {
                    return KEY_NUM6;
                }
                return 0;
            } else {
                return 0;
            }
        }
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    public static int isMusicOn() {
        return musicOn;
    }

    /**
     * Stored priorities are left as they are.
     */
    public static void resetSoftKeys() {
        leftSoftKey = -1;
        leftSoftIcon = null;
        leftSoftLabel = null;
        rightSoftKey = -1;
        rightSoftIcon = null;
        rightSoftLabel = null;
    }

    public static void clearBank() {
        loadedBank = null;
        bankData = null;
    }

    public static int getScreenWidth() {
        return DCTriangle.isModeTest ? 0 : canvas.getWidth();
    }

    /**
     * Table keys combine the role with a tag in the top byte: 0 for the text id, 0x1000000 for the
     * label, 0x2000000 for the icon and 0x3000000 for the priority. Role 5's label is therefore
     * stored under 0x1000005, and roles must stay below bit 24. A null icon leaves any earlier
     * icon for the role in place.
     */
    public static void registerSoftKey(int role, int textId, Image icon, int priority) {
        softKeyTable.put(new Integer(0x0 | role), new Integer(textId));
        softKeyTable.put(new Integer(0x1000000 | role), loadString(textId));
        if (icon != null) {
            softKeyTable.put(new Integer(0x2000000 | role), icon);
        }
        softKeyTable.put(new Integer(0x3000000 | role), new Integer(priority));
    }

    public static String loadString(int id) {
        String value = null;
        if (id == -1) {
            return null;
        }
        if (id == -2) {
            return "";
        }
        try {
            int fileId = id >>> 16;
            int stringIndex = id & 0xFFFF;
            String filename = "l" + languageIndex + "_" + fileId;
            if (fileId != 2) {
                loadBank(filename);
                byte[] data = readBankEntry(stringIndex);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                value = in.readUTF();
                in.close();
            } else {
                loadStringBank(filename);
                value = stringBank[stringIndex];
            }
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * The role must have been registered, because a missing entry fails on the cast result.
     */
    public static int getSoftKeyPriority(int role) {
        return ((Integer) softKeyTable.get(new Integer(0x3000000 | role))).intValue();
    }

    /**
     * Does nothing while music is off. It stores the id and loop count so that setMusicOn can
     * start the same track again.
     */
    public static void playMusic(int id, int loops) {
        if (musicOn != 0 && id != -1) {
            stopPlayer();
            stopMusic();
            musicLoops = loops;
            musicPlayer = startPlayer(id, loops);
            musicId = id;
        }
    }

    /**
     * Writes nothing while saving is disabled. The table is written as a count byte, then for each
     * entry a UTF name, an int length and the bytes, and this replaces record 1 or adds it when
     * the store is empty. Errors are swallowed.
     */
    public static void saveRecord(String name, byte[] data) {
        DChocMIDlet.skipManualPause();
        DChocMIDlet.skipTimer();

        if (saveDisabled) {
            return;
        }
        Hashtable table = loadRecordStore();
        if (data != null) {
            table.put(name, data);
        } else {
            table.remove(name);
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Enumeration keys = table.keys();
            out.writeByte(table.size());
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                byte[] value = (byte[]) table.get(key);
                out.writeUTF(key);
                out.writeInt(value.length);
                out.write(value);
            }
            byte[] data2 = bytes.toByteArray();
            bytes.close();
            out.close();
            RecordStore store = RecordStore.openRecordStore("trs", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data2, 0, data2.length);
            } else {
                store.addRecord(data2, 0, data2.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Position 1 forces the left side and any position other than 0 or 1 forces the right.
     * Position 0 places priority 0 or 1 on the left and others on the right, and a role with
     * better priority pushes out the occupant. For example, if the left holds role 7 with priority
     * 1, role 4 with priority 0 displaces it: role 7 moves right and role 4 takes the left.
     */
    public static void setSoftKey(int role, int position) {
        int onLeft = 1;
        String text = (String) softKeyTable.get(new Integer(0x1000000 | role));
        Image icon = (Image) softKeyTable.get(new Integer(0x2000000 | role));
        int priority = ((Integer) softKeyTable.get(new Integer(0x3000000 | role))).intValue();
        int displaced = -1;
        switch (position) {
            case 0:
                if (priority == 0 || priority == 1) {
                    if (leftSoftKey != -1) {
                        if (priority < leftSoftPriority) {
                            displaced = leftSoftKey;
                        } else {
                            onLeft = 0;
                        }
                    }
                } else if (rightSoftKey == -1) {
                    onLeft = 0;
                } else if (priority > rightSoftPriority) {
                    displaced = rightSoftKey;
                    onLeft = 0;
                }
                if (displaced != -1) {
                    // resetSoftKeys clears both sides, so only the displaced role and the new role
                    // remain shown.
                    resetSoftKeys();
                    if (onLeft != 0) {
                        setSoftKey(displaced, 3);
                        break;
                    } else {
                        setSoftKey(displaced, 1);
                        break;
                    }
                }
                break;
            case 1:
                break;
            default:
                onLeft = 0;
                break;
        }

        // onLeft stays 1 when a priority-2-or-more role finds the right occupied by an equal or
        // better priority, so that role falls back to the left.
        if (onLeft != 0) {
            leftSoftKey = role;
            leftSoftIcon = icon;
            leftSoftLabel = text;
            leftSoftPriority = priority;
        } else {
            rightSoftKey = role;
            rightSoftIcon = icon;
            rightSoftLabel = text;
            rightSoftPriority = priority;
        }
    }

    /**
     * Unlike stopMusic, this keeps the player reference and musicId.
     */
    public static void closeMusic() {
        if (musicPlayer != null) {
            closePlayer(musicPlayer);
        }
    }

    public static void setLanguage(int language) {
        languageIndex = language;
    }

    /**
     * Makes the next showNotify skip startApp and lets hideNotify pause again.
     */
    public static void showCanvas(boolean z) {
        skipPause = false;
        skipShowNotify = true;
        DChocMIDlet.setCurrent(canvas);
    }

    public static void stopPlayer() {
        closePlayer(null);
        activePlayer = null;
    }

    /**
     * Soft keys send no repeat events; other keys are sent with type 2.
     */
    protected final void keyRepeated(int key) {
        switch (key) {
            case -6:
            case -7:
                break;
            default:
                midlet.keyEventOccurred(key, 2);
                break;
        }
    }

    /**
     * Draws the midlet's frame, then the soft keys 2 pixels above the bottom edge. An icon is used
     * when present, otherwise the label is drawn four times in black at one-pixel offsets and once
     * in white on top, which outlines it.
     */
    public final void paint(Graphics graphics) {
        if (forcePaint) {
            midlet.doDraw(graphics);
            int verticalOffset;
            // Resets the clip to the full screen so the soft keys are not cut off by any clip left
            // from doDraw.
            graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
            verticalOffset = this.getScreenHeight() - 2;
            graphics.setFont(menuFont);
            if (leftSoftKey != -1) {
                if (leftSoftIcon != null) {
                    graphics.drawImage(leftSoftIcon, 2, verticalOffset - leftSoftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    int column = 0;
                    int row = verticalOffset - 1;
                    graphics.setColor(0);
                    graphics.drawString(leftSoftLabel, column + 2, row, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(leftSoftLabel, column + 3, row - 1, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(leftSoftLabel, column + 4, row, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(leftSoftLabel, column + 3, row + 1, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(leftSoftLabel, column + 3, row, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (rightSoftKey != -1) {
                if (rightSoftIcon != null) {
                    graphics.drawImage(rightSoftIcon, getScreenWidth() - 2 - rightSoftIcon.getWidth(), verticalOffset - rightSoftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
                    return;
                }

                int column = getScreenWidth() - 2;
                int row = verticalOffset - 1;
                graphics.setColor(0);
                graphics.drawString(rightSoftLabel, column - 1, row, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawString(rightSoftLabel, column, row - 1, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawString(rightSoftLabel, column + 1, row, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawString(rightSoftLabel, column, row + 1, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(rightSoftLabel, column, row, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * Shifts each slot back by the number of matches found so far. For example, releasing B from
     * [A, B, C] with keyCount 2 leaves [A, C] with keyCount 1. Soft keys send no release event.
     */
    protected final void keyReleased(int key) {
        int removed = 0;
        for (int i = 0; i <= keyCount; i++) {
            if (keyBuffer[i] == key) {
                removed++;
            }
            if (i + removed <= keyCount) {
                keyBuffer[i] = keyBuffer[i + removed];
            }
        }
        keyCount -= removed;

        switch (key) {
            case -6:
            case -7:
                break;
            default:
                midlet.keyEventOccurred(key, 1);
                break;
        }
    }

    /**
     * Same format and store as the two-argument form, but it writes even while saving is disabled.
     */
    public static void saveRecord(String name, byte[] data, int version) {
        DChocMIDlet.skipManualPause();
        DChocMIDlet.skipTimer();

        Hashtable table = loadRecordStore();
        if (data != null) {
            table.put(name, data);
        } else {
            table.remove(name);
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Enumeration keys = table.keys();
            out.writeByte(table.size());
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                byte[] value = (byte[]) table.get(key);
                out.writeUTF(key);
                out.writeInt(value.length);
                out.write(value);
            }
            byte[] data2 = bytes.toByteArray();
            bytes.close();
            out.close();
            RecordStore store = RecordStore.openRecordStore("trs", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data2, 0, data2.length);
            } else {
                store.addRecord(data2, 0, data2.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * State 0 stops and forgets the track. Otherwise the last track started by playMusic restarts
     * with its stored loop count, but only if a player reference still exists, so a track ended by
     * stopMusic is not resumed.
     */
    public static void setMusicOn(int state) {
        musicOn = state;
        if (state == 0) {
            stopMusic();
        } else {
            closePlayer(musicPlayer);
            if (musicOn != 0 && musicPlayer != null) {
                musicPlayer = startPlayer(musicId, musicLoops);
            }
        }
    }

    /**
     * Only the first occurrence is replaced; the source comes back unchanged when there is none.
     */
    private static String replaceFirst(String source, String oldString, String newString) {
        int index;
        if ((index = source.indexOf(oldString)) >= 0) {
            return source.substring(0, index) + newString + source.substring(index + oldString.length());
        }
        return source;
    }

    // Big-endian int from the loaded bank data.
    private static int readInt(int offset) {
        // Each byte is masked so that negative bytes do not sign-extend; for example, bytes 00 00
        // 01 2C give 300.
        return ((bankData[offset] & 0xFF) << 24)
                | ((bankData[offset + 1] & 0xFF) << 16)
                | ((bankData[offset + 2] & 0xFF) << 8)
                | (bankData[offset + 3] & 0xFF);
    }

    /**
     * Creates the shared canvas only once; static methods that use canvas need this to have run.
     */
    public static void setMidlet(DChocMIDlet startMidlet) {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        midlet = startMidlet;
    }

    public static void stopMusic() {
        closePlayer(musicPlayer);
        // musicId of -1 marks that no track is playing.
        musicId = -1;
        musicPlayer = null;
    }

    /**
     * Pauses the midlet unless skipPause is set, with any error swallowed.
     */
    protected final void hideNotify() {
        try {
            if (!skipPause) {
                midlet.pauseApp();
            }
        } catch (Throwable ex) {
        }
    }

    private static Hashtable loadRecordStore() {
        Hashtable table = new Hashtable();
        Object data = null;
        try {
            // The store is opened without create, so a missing store throws and an empty table is
            // returned.
            RecordStore store = RecordStore.openRecordStore("trs", false);
            data = store.getRecord(1);
            store.closeRecordStore();
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) data));
                int count = in.readByte();
                while (count > 0) {
                    String key = in.readUTF();
                    int length = in.readInt();
                    byte[] value = new byte[length];
                    in.readFully(value);
                    table.put(key, value);
                    count--;
                }
            }
        } catch (Exception ex) {
        }
        return table;
    }

    /**
     * Always uses the first MIME type, "audio/midi", and registers the canvas as listener. It
     * returns null on any failure.
     */
    private static Player createPlayer(int midiId) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(loadResource(midiId)), mimeTypes[0]);
            player.addPlayerListener(canvas);
            return player;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads config pairs of an id byte and a UTF value from resource "p" until EOF, then lets app
     * properties DCHOC-1 to DCHOC-16 override them. It then collects each language's name (string
     * 1), string 0 and string 154, and picks the language whose name equals config value 7.
     * Finally it resets the soft-key state and the menu font.
     */
    public static void initLanguages() {
        DChocMIDlet.skipManualPause();
        DChocMIDlet.skipTimer();

        configValues = new String[17];
        try {
            DataInputStream in = new DataInputStream(canvas.getClass().getResourceAsStream("p"));
            try {
                while (true) {
                    byte configId = in.readByte();
                    configValues[configId - 1] = in.readUTF();
                }
            } catch (EOFException ex) {
                in.close();
            }
        } catch (Exception ex) {
        }
        for (int i = 1; i < 17; i++) {
            String value = DChocMIDlet.getInstance().getAppProperty("DCHOC-" + i);
            if (value != null) {
                configValues[i - 1] = value;
            }
        }
        Vector dataList = new Vector();
        int languageCount = 1;
        // Platform 7 offers two languages; all others offer one.
        if (MoMIDlet.getPlatform() == 7) {
            languageCount = 2;
        }
        for (int i = 0; i < languageCount; i++) {
            languageIndex = i;
            String languageName;
            if ((languageName = loadString(1)) != null) {
                dataList.addElement(loadString(0));
                dataList.addElement(languageName);
                dataList.addElement(loadString(154));
            }
        }
        languageEntries = new String[languageCount][2];
        languageNames = new String[languageCount];
        int index = 0;
        int selected = 0;
        for (int i = 0; i < languageCount; i++) {
            languageEntries[i][0] = (String) dataList.elementAt(index++);
            languageNames[i] = (String) dataList.elementAt(index++);
            if (languageNames[i].equals(configValues[6])) {
                selected = i;
            }
            languageEntries[i][1] = (String) dataList.elementAt(index++);
        }
        languageIndex = selected;
        languageIndex = selected;
        softKeyTable = new Hashtable();
        leftSoftKey = -1;
        rightSoftKey = -1;
        menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The line height adds 6 pixels of padding to the font height.
        lineHeight = menuFont.getHeight() + 2 + 2 + 2;
    }

    /**
     * Also updates whichever side currently shows this role, so the change appears on the next
     * paint.
     */
    public static void setMenuLabel(int softKey, String text) {
        softKeyTable.put(new Integer(0x1000000 | softKey), text);
        if (leftSoftKey == softKey) {
            leftSoftLabel = text;
        }
        if (rightSoftKey == softKey) {
            rightSoftLabel = text;
        }
    }

    /**
     * Indexes are 1-based, so 1 to 16 map to slots 0 to 15.
     */
    public static String getConfigValue(int index) {
        return configValues[index - 1];
    }

    /**
     * Only mode 0 does anything: it sends a release (type 1) for every held key and empties the
     * buffer.
     */
    public static void flushKeys(int mode) {
        if (mode == 0) {
            for (int i = 0; i <= keyCount; i++) {
                midlet.keyEventOccurred(keyBuffer[i], 1);
            }
            keyCount = -1;
        }
    }

    /**
     * Creates one shared TrialReminder on first use.
     */
    public static TrialReminder getGameState() {
        if (gameState == null) {
            gameState = new TrialReminder();
        }
        return gameState;
    }

    public final void pointerReleased(int x, int y) {
        try {
            midlet.pointerEventOccurred(x, y, 1);
        } catch (Exception ex) {
        }
    }

    /**
     * The bottom 20 pixels act as a soft-key bar. For example, on a 240x320 screen a tap at (220,
     * 310) is below 300 and right of 190, so it fires the right soft key. The left side wins when
     * both regions match.
     */
    public final void pointerPressed(int x, int y) {
        try {
            flushKeys(3);
            if (y <= this.getScreenHeight() - 20) {
                midlet.pointerEventOccurred(x, y, 0);
            } else {
                boolean leftRegion = x < 50;
                boolean rightRegion = x > this.getScreenWidth() - 50;
                if (leftSoftKey != -1 && leftRegion) {
                    midlet.keyEventOccurred(leftSoftKey, 3);
                } else if (rightSoftKey != -1 && rightRegion) {
                    midlet.keyEventOccurred(rightSoftKey, 3);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * When set, hideNotify does not pause the midlet.
     */
    private static boolean skipPause;
    /**
     * Set by showCanvas so that the next showNotify does not restart the midlet.
     */
    private static boolean skipShowNotify;
    /**
     * Role shown on the left soft key, or -1 when there is none.
     */
    private static int leftSoftKey;
    private static String leftSoftLabel;
    private static Image leftSoftIcon;
    private static int leftSoftPriority;
    private static int rightSoftKey;
    private static String rightSoftLabel;
    private static Image rightSoftIcon;
    private static int rightSoftPriority;
    /**
     * Holds each registered role's text id, label, icon and priority under tagged keys built by
     * registerSoftKey.
     */
    private static Hashtable softKeyTable;
    private static Font menuFont;
    private static boolean forcePaint;
    private static GameCanvas canvas;
    /**
     * Held keys occupy indexes 0 through keyCount.
     */
    private static int[] keyBuffer;
    private static int keyCount;
    private static int lineHeight;
    private static final String[] mimeTypes = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
    private static Player activePlayer;
    private static Player musicPlayer;
    private static int musicId;
    /**
     * Music is off when this is 0.
     */
    private static int musicOn;
    private static int musicLoops;
    /**
     * Name of the bank now in bankData, or null when none is cached.
     */
    private static String loadedBank;
    private static byte[] bankData;
    private static int languageIndex;
    private static String[] languageNames;
    private static String[][] languageEntries;
    private static String[] configValues;
    private static String[] stringBank;
    private static boolean saveDisabled;
    private static TrialReminder gameState;

    static {
        String[] extensions = new String[]{".mid", ".wav", ".amr", ".mp3"};
    }
}
