/*
 * Wraps a Font with a foreground color and an optional outline color. Measuring goes straight to
 * the font. When outlined, drawing stamps the text in the outline color at four one-pixel offsets
 * and then in the foreground color on top.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OutlineFont {

    private Font font;
    private int foreground;
    private int outline;
    private boolean outlined;
    public OutlineFont(Font font, int foreground, int outline, boolean outlined) {
        this.foreground = foreground;
        this.outline = outline;
        this.outlined = outlined;
        this.font = font;
    }

    public final int measureString(String text) {
        return this.font.stringWidth(text);
    }

    public final int measureChar(char ch) {
        return this.font.charWidth(ch);
    }

    /**
     * Outlined text is 2 pixels taller to fit the extra pixel above and below.
     */
    public final int getTextHeight() {
        return this.outlined ? (this.font.getHeight() + 2) : this.font.getHeight();
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(this.font);
        if (this.outlined) {
            // Shifts the text one pixel away from a top or bottom anchor so the outline stays
            // inside the reported height.
            if ((anchor & Graphics.TOP) != 0) {
                y++;
            } else {
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y--;
                }
            }
            graphics.setColor(this.outline);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }

        graphics.setColor(this.foreground);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Ignores the anchor argument and always draws top-left, shifting down one pixel when outlined
     * to make room for the upper outline.
     */
    public final void drawChar(Graphics graphics, char ch, int x, int y, int anchor) {
        graphics.setFont(this.font);
        if (this.outlined) {
            y++;
            graphics.setColor(this.outline);
            graphics.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(this.foreground);
        graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
