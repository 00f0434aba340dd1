import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A column of rows drawn with the OutlineFont fonts: a full-screen menu, a text or Yes/No dialog,
 * or an in-game popup panel. Rows sit in numbered slots and empty slots take no space. Kind 0 rows
 * can be selected; kind 1 rows only show text or images.
 */
public class MenuScreen {

    private static final int MARGIN = 4;
    private static final int PAD = 2;

    // A row is {String text, Image[] icons, ResourceLoader sprite, String[] choices, String[] lines,
    // int[] values}, and values holds kind, id, choice, top, height and image height.
    private static final int TEXT = 0;
    private static final int ICONS = 1;
    private static final int SPRITE = 2;
    private static final int CHOICES = 3;
    private static final int LINES = 4;
    private static final int VALUES = 5;
    private static final int KIND = 0;
    private static final int ID = 1;
    private static final int CHOICE = 2;
    private static final int TOP = 3;
    private static final int HEIGHT = 4;
    private static final int IMAGE = 5;

    private static OutlineFont titleFont;
    private static OutlineFont itemFont;
    private static boolean pressPending;

    /**
     * The row count given to setSize.
     */
    public int GS_ACTIVATION_ID;

    private int type;
    private int align;
    private int[] spacing = new int[2];
    private int bgColor = -1;
    private OutlineFont font;
    private String title;
    private String[] titleLines = new String[0];
    private Vector rows = new Vector();
    private int width;
    private int height;
    private int titleHeight;
    private int total;
    private int contentHeight;
    private int scroll;
    private int selected = -1;
    private int[] commands = {-1, -1};
    private int[] result;

    public MenuScreen() {
    }

    /**
     * Type 0 is a list with a cursor, 1 a text or Yes/No dialog, 2 a popup panel that leaves the
     * soft keys alone. Align 3 centres the content in the layout area, 0 stacks it from the top.
     */
    public void setSize(int type, int rows, int align) {
        this.type = type;
        this.align = align;
        GS_ACTIVATION_ID = rows;
    }

    public void setStyle(int type, int rows, int align) {
        setSize(type, rows, align);
    }

    public void init(int type, int rows, int align) {
        setSize(type, rows, align);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Slot 0 is the gap between rows, slot 1 the gap under the title.
     */
    public void setSpacing(int pixels, int which) {
        spacing[which] = pixels;
    }

    public void setStyle(OutlineFont f) {
        font = f;
    }

    public void setFont(OutlineFont f) {
        setStyle(f);
    }

    public void setBackgroundColor(int rgb) {
        bgColor = rgb;
    }

    public void addTitle(String text, Image icon, int kind) {
        title = text;
    }

    public void addItem(int index, int kind, String text, Image[] icons, int id) {
        setRow(index, kind, text, icons, null, null, id);
    }

    public void addItem(int index, int kind, String text, ResourceLoader sprite, int id) {
        setRow(index, kind, text, null, sprite, null, id);
    }

    /**
     * An option row. It shows the label and the current choice, and activating it moves to the
     * next choice.
     */
    public void addItem(int index, String text, ResourceLoader sprite, String[] choices, Image[] choiceIcons, int id) {
        setRow(index, 0, text, null, sprite, choices, id);
    }

    public void setTextLine(int index, int kind, String text, Image[] icons, int id) {
        addItem(index, kind, text, icons, id);
    }

    public void setSpriteLine(int index, int kind, String text, ResourceLoader sprite, int id) {
        addItem(index, kind, text, sprite, id);
    }

    private void setRow(int index, int kind, String text, Image[] icons, ResourceLoader sprite, String[] choices, int id) {
        if (index >= rows.size()) {
            rows.setSize(index + 1);
        }
        rows.setElementAt(new Object[]{text, icons, sprite, choices, new String[0], new int[]{kind, id, 0, 0, 0, 0}}, index);
    }

    /**
     * Later rows move up one slot. A slot past the last row changes nothing.
     */
    public void removeItem(int index) {
        if (index < rows.size()) {
            rows.removeElementAt(index);
            if (selected >= 0) {
                setSelection(selected);
            }
        }
    }

    private int[] values(int index) {
        Object[] row = (Object[]) rows.elementAt(index);
        return row == null ? null : (int[]) row[VALUES];
    }

    private boolean selectable(int index) {
        int[] v = values(index);
        return v != null && v[KIND] == 0;
    }

    /**
     * Wraps every row to the width and places the rows under the title.
     */
    public void layout(int width, int height) {
        this.width = width;
        this.height = height;
        int wrap = width - (MARGIN << 1);
        titleLines = wrapText(title, titleFont, wrap);
        titleHeight = spacing[1];
        if (titleLines.length > 0) {
            titleHeight += titleLines.length * titleFont.getTextHeight();
        }
        OutlineFont f = rowFont();
        int y = 0;
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            if (row != null) {
                int[] v = (int[]) row[VALUES];
                String[] lines = wrapText((String) row[TEXT], f, wrap);
                int image = 0;
                Image[] icons = (Image[]) row[ICONS];
                if (icons != null) {
                    for (int k = 0; k < icons.length; k++) {
                        image = Math.max(image, icons[k].getHeight());
                    }
                }
                if (row[SPRITE] != null) {
                    image = ((ResourceLoader) row[SPRITE]).getHeight();
                }
                row[LINES] = lines;
                v[TOP] = y;
                v[IMAGE] = image;
                v[HEIGHT] = image + (lines.length > 0 ? lines.length * f.getTextHeight() : 0) + (PAD << 1);
                y += v[HEIGHT] + spacing[0];
            }
        }
        total = titleHeight + y;
        contentHeight = align == 3 ? height : Math.min(total, height);
        scroll = 0;
        ensureVisible();
    }

    public void layout() {
        layout(width, height);
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private OutlineFont rowFont() {
        return font != null ? font : itemFont;
    }

    public void paint(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int cx = x + (width >> 1);
        int top = y;
        if (align == 3 && total < height) {
            top += (height - total) >> 1;
        }
        for (int k = 0; k < titleLines.length; k++) {
            titleFont.drawString(g, titleLines[k], cx, top + k * titleFont.getTextHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        top += titleHeight;
        g.clipRect(x, top, width, y + contentHeight - top);
        top -= scroll;
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(x, top, width, total - titleHeight);
        }
        OutlineFont f = rowFont();
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            if (row == null) {
                continue;
            }
            int[] v = (int[]) row[VALUES];
            int ry = top + v[TOP];
            if (i == selected) {
                g.setColor(0xFFFFFF);
                g.drawRect(x + 1, ry, width - 3, v[HEIGHT] - 1);
            }
            ry += PAD;
            Image[] icons = (Image[]) row[ICONS];
            if (icons != null) {
                int ix = cx;
                for (int k = 0; k < icons.length; k++) {
                    ix -= icons[k].getWidth() >> 1;
                }
                for (int k = 0; k < icons.length; k++) {
                    g.drawImage(icons[k], ix, ry, Graphics.TOP | Graphics.LEFT);
                    ix += icons[k].getWidth();
                }
            }
            if (row[SPRITE] != null) {
                // The sprite is drawn with its centre at the given point.
                ((ResourceLoader) row[SPRITE]).draw(g, cx, ry + (v[IMAGE] >> 1));
            }
            ry += v[IMAGE];
            String[] lines = (String[]) row[LINES];
            String[] choices = (String[]) row[CHOICES];
            if (choices != null) {
                lines = new String[]{row[TEXT] + " " + choices[v[CHOICE]]};
            }
            for (int k = 0; k < lines.length; k++) {
                f.drawString(g, lines[k], cx, ry + k * f.getTextHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void draw(Graphics g, int x, int y) {
        paint(g, x, y);
    }

    /**
     * Key types: 0 press, 1 release (ignored), 3 soft key with the role as the key. A soft key of
     * priority 0 on a list activates the highlighted row; any other soft key becomes a command.
     * Up and down move the cursor, or scroll a text; fire activates; left and right change an
     * option row.
     */
    public void handleKey(int keyCode, int keyType) {
        if (keyType == 3) {
            if (type == 0 && selected >= 0 && GameCanvas.getSoftKeyPriority(keyCode) == 0) {
                activate();
            } else {
                result = new int[]{0, keyCode};
            }
        } else if (keyType == 0) {
            int k = GameCanvas.getKey(keyCode);
            if (k == 50 || k == 56) {
                int step = k == 50 ? -1 : 1;
                if (selected >= 0) {
                    int i = selected;
                    do {
                        i = (i + step + rows.size()) % rows.size();
                    } while (!selectable(i));
                    selected = i;
                    ensureVisible();
                } else {
                    scroll = Math.max(0, Math.min(scroll + step * rowFont().getTextHeight(), total - contentHeight));
                }
            } else if (k == 53 || (k == 52 || k == 54) && selected >= 0
                    && ((Object[]) rows.elementAt(selected))[CHOICES] != null) {
                activate();
            }
        }
    }

    public void handlePointer(int keyCode, int keyType) {
        handleKey(keyCode, keyType);
    }

    public void keyPressed(int keyCode, int keyType) {
        handleKey(keyCode, keyType);
    }

    private void activate() {
        if (selected >= 0) {
            Object[] row = (Object[]) rows.elementAt(selected);
            int[] v = (int[]) row[VALUES];
            String[] choices = (String[]) row[CHOICES];
            if (choices != null) {
                v[CHOICE] = (v[CHOICE] + 1) % choices.length;
            }
            result = new int[]{1, v[ID]};
        }
    }

    /**
     * Returns {1, id} for an activated row, {0, role} for a soft-key command, or null. Each event
     * is returned once.
     */
    public int[] update(int deltaMs) {
        if (pressPending) {
            pressPending = false;
            activate();
        }
        int[] r = result;
        result = null;
        return r;
    }

    public int[] handleInput(int deltaMs) {
        return update(deltaMs);
    }

    /**
     * Clears pending input and sets the soft keys: the added commands, or else Select and Back on
     * a list, Yes and No on a centred dialog, Back on a text.
     */
    public void reset() {
        result = null;
        pressPending = false;
        scroll = 0;
        ensureVisible();
        if (type != 2) {
            int left = commands[0];
            int right = commands[1];
            if (left == -1 && right == -1) {
                left = type == 0 ? 0 : align == 3 ? 2 : -1;
                right = type == 0 || align != 3 ? 5 : 7;
            }
            GameCanvas.resetSoftKeys();
            if (left != -1) {
                GameCanvas.setSoftKey(left, 1);
            }
            if (right != -1) {
                GameCanvas.setSoftKey(right, 2);
            }
        }
    }

    public void show() {
        reset();
    }

    /**
     * A pointer release: the next update activates the highlighted row.
     */
    public static void onPress() {
        pressPending = true;
    }

    public int getSelectedIndex() {
        return selected;
    }

    /**
     * Highlights the slot, or the next selectable one; -1 when no row is selectable.
     */
    public void setSelection(int index) {
        selected = -1;
        for (int k = 0; k < rows.size(); k++) {
            int i = (index + k) % rows.size();
            if (selectable(i)) {
                selected = i;
                break;
            }
        }
        ensureVisible();
    }

    private void ensureVisible() {
        if (selected >= 0) {
            int[] v = values(selected);
            int view = contentHeight - titleHeight;
            if (v[TOP] + v[HEIGHT] > scroll + view) {
                scroll = v[TOP] + v[HEIGHT] - view;
            }
            if (v[TOP] < scroll) {
                scroll = v[TOP];
            }
        }
    }

    public int getOption(int row) {
        return values(row)[CHOICE];
    }

    /**
     * Sets the choice shown by an option row.
     */
    public void animate(int row, int value) {
        values(row)[CHOICE] = value;
    }

    /**
     * Slot 0 puts the role on the left soft key, 1 on the right.
     */
    public void addCommand(int role, int slot) {
        commands[slot] = role;
    }

    public static void setFonts(OutlineFont title, OutlineFont item) {
        titleFont = title;
        itemFont = item;
    }

    /**
     * Word wrap by the font's widths. The two characters backslash and n force a break, and a
     * break at the very end adds no empty line. A word wider than the width is cut.
     */
    public static String[] wrapText(String text, OutlineFont f, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (text != null && start < text.length()) {
            int end = text.indexOf("\\n", start);
            if (end < 0) {
                end = text.length();
            }
            String s = text.substring(start, end);
            while (s.length() > 1 && f.measureString(s) > width) {
                int cut = s.lastIndexOf(' ');
                while (cut > 0 && f.measureString(s.substring(0, cut)) > width) {
                    cut = s.lastIndexOf(' ', cut - 1);
                }
                if (cut > 0) {
                    lines.addElement(s.substring(0, cut));
                    s = s.substring(cut + 1);
                } else {
                    cut = 1;
                    while (cut < s.length() - 1 && f.measureString(s.substring(0, cut + 1)) <= width) {
                        cut++;
                    }
                    lines.addElement(s.substring(0, cut));
                    s = s.substring(cut);
                }
            }
            lines.addElement(s);
            start = end + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Fills from y = top to the bottom of the screen with bands of the given height, going from
     * colorTop to colorBottom.
     */
    public static void drawGradient(Graphics g, int top, int colorTop, int colorBottom, int band) {
        int w = GameCanvas.getScreenWidth();
        int h = GameCanvas.getScreenHeight() - top;
        for (int y = 0; y < h; y += band) {
            int color = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = (colorTop >> shift) & 0xFF;
                int b = (colorBottom >> shift) & 0xFF;
                color |= (a + (b - a) * y / h) << shift;
            }
            g.setColor(color);
            g.fillRect(0, top + y, w, band);
        }
    }

    /**
     * A bar in the lower quarter of the screen, black on white or white on the menu background.
     * It needs no font, so it works before setFonts.
     */
    public static void drawProgress(Graphics g, int percent, boolean onWhite) {
        int w = GameCanvas.getScreenWidth() * 2 / 3;
        int x = (GameCanvas.getScreenWidth() - w) >> 1;
        int y = GameCanvas.getScreenHeight() * 3 / 4;
        g.setColor(onWhite ? 0 : 0xFFFFFF);
        g.drawRect(x, y, w, 8);
        g.fillRect(x + 2, y + 2, (w - 3) * percent / 100, 5);
    }

    public static void drawFade(Graphics g, int percent, boolean onWhite) {
        drawProgress(g, percent, onWhite);
    }
}
