/*
 * Wraps a text into display lines, picks system fonts to suit the screen size, and paints a
 * darkening gradient of bands, as a base for screens whose subclasses supply paint, onKey and
 * refresh. The fonts, the wrapped lines array and the selected index are static, so all screens
 * share them, and a font change or setText on one screen is seen by every other. Callers set the
 * size with setSize or updateForSize before setText, because wrapping uses the current width;
 * rewrapText repeats the wrap after a resize.
 */
package com.priterio.ui;

import com.priterio.MoMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class TextScreen {
   protected static int selected = 0;
   protected Command firstCommand = null;
   protected Command secondCommand = null;
   protected static Font boldFont;
   protected static Font plainFont;
   protected static Font titleFont;
   protected DialogCanvas handler = null;
   protected MoMIDlet midlet = null;
   protected static String[] lines;
   /**
    * Colors are packed 0xRRGGBB ints: the background is 0x151515 and the other three are 0xFFFFFF,
    * white.
    */
   protected int backgroundColor = 1381653;
   protected int foregroundColor = 16777215;
   protected int selectionColor = 16777215;
   protected int focusColor = 16777215;
   protected int width;
   protected int height;
   /**
    * These read the static fonts when the screen is constructed, so they match whichever fonts
    * were current then; updateForSize refreshes them for this screen only.
    */
   protected int plainLineHeight = plainFont.getHeight();
   /**
    * A third of the font height is added as spacing, e.g. a 15 px bold font gives 15 + 5 = 20.
    */
   protected int titleHeight = boldFont.getHeight() + boldFont.getHeight() / 3;
   protected int subtitleHeight = titleFont.getHeight() + titleFont.getHeight() / 3;
   protected int scrollOffset = 0;
   private String text = "";

   public final void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public final void updateForSize(int nw, int nh) {
      this.setSize(nw, nh);

      // The smaller side decides; at or below 176 the small fonts are taken first.
      int minSide = nw < nh ? nw : nh;
      if (minSide <= 176) {
         boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
         plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
         plainLineHeight = plainFont.getHeight();
         titleHeight = boldFont.getHeight() + boldFont.getHeight() / 3;
         subtitleHeight = titleFont.getHeight() + titleFont.getHeight() / 3;
      }

      // A side of exactly 176 can end on large fonts if the small plain font is at most 12 px
      // tall; a side from 208 up takes large fonts only when the current plain font is at most 16
      // px.
      if (minSide >= 176 && plainFont.getHeight() <= 12) {
         boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
         plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
         titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
         plainLineHeight = plainFont.getHeight();
         titleHeight = boldFont.getHeight() + boldFont.getHeight() / 3;
         subtitleHeight = titleFont.getHeight() + titleFont.getHeight() / 3;
      } else if (minSide >= 208 && plainFont.getHeight() <= 16) {
         boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
         plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
         titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
         plainLineHeight = plainFont.getHeight();
         titleHeight = boldFont.getHeight() + boldFont.getHeight() / 3;
         subtitleHeight = titleFont.getHeight() + titleFont.getHeight() / 3;
      }

      // Title heights are recomputed on every path, including when no font changed.
      titleHeight = boldFont.getHeight() + boldFont.getHeight() / 3;
      subtitleHeight = titleFont.getHeight() + titleFont.getHeight() / 3;
   }

   public abstract void paint(Graphics graphics);

   public abstract void onKey(int keyCode);

   public abstract void refresh();

   public final void setText(String text) {
      this.text = text;
      // Because lines is static, the latest setText on any screen replaces the lines for all;
      // wrapping uses boldFont with no indent.
      lines = splitLines(text, this.width, 0, boldFont);
   }

   public final void rewrapText() {
      lines = splitLines(this.text, this.width, 0, boldFont);
   }

   /**
    * A null command is ignored; the first command fills firstCommand and each later one replaces
    * secondCommand.
    */
   public final void addCommand(Command command) {
      if (command != null) {
         if (this.firstCommand == null) {
            this.firstCommand = command;
            if (this.firstCommand != null) {
               titleFont.getHeight();
               titleFont.getHeight();
               titleFont.stringWidth(this.firstCommand.getLabel());
            }
         } else {
            this.secondCommand = command;
            if (this.secondCommand != null) {
               titleFont.stringWidth(this.secondCommand.getLabel());
               titleFont.getHeight();
               titleFont.getHeight();
            }
         }

      }
   }

   public final void setMidlet(MoMIDlet midlet) {
      this.midlet = midlet;
   }

   /**
    * Breaks text into lines no wider than maxWidth minus indent minus 4 px, splitting at spaces,
    * forcing a break at a '~' that fits, stopping a line at a newline and cutting words that fit
    * nowhere. Empty text gives an empty array, and text must not be null. For example, with 172 px
    * available and "go~on" fitting, the result is "go" and "on".
    */
   public static String[] splitLines(String text, int maxWidth, int indent, Font font) {
      int pos = 0;
      Vector result = new Vector();

      // Each pass emits one line from the text at pos onward and moves pos past it and its
      // separator.
      while (pos < text.length()) {
         String rest = text.substring(pos);
         int end = 0;
         int lastBreak = 0;
         int available = maxWidth - indent - 4;

         // advance word by word until the line is full or a '~' forces a break
         while (font.substringWidth(rest, 0, end) < available) {
            lastBreak = end;
            // The search starts at end + 1, so a break at index 0 of rest is never chosen.
            if ((end = indexOfBreak(rest, end + 1)) == -1) {
               end = rest.length();
               // With no more breaks, if the whole rest is too wide, continue makes the loop test
               // fail so lastBreak keeps the last space that fit; otherwise the whole rest becomes
               // the line.
               if (lastBreak != 0) {
                  if (font.substringWidth(rest, 0, end) >= available) {
                     continue;
                  }
                  lastBreak = 0;
               }
            } else {
               // A space, or a '~' beyond the width, keeps scanning; a '~' that fits ends the line
               // there with lastBreak cleared.
               if (rest.charAt(end) != '~' || font.substringWidth(rest, 0, end) >= available) {
                  continue;
               }
               lastBreak = 0;
            }
            break;
         }

         if (font.substringWidth(rest, 0, end) > available && lastBreak == 0) {
            // no break point fits: cut the text at the available width
            while (font.substringWidth(rest, 0, end) > available) {
               --end;
            }

            String line = rest.substring(0, end);
            int newline;
            if ((newline = line.indexOf("\n")) != -1) {
               end = newline;
               line = rest.substring(0, end);
               // skip the newline itself
               ++pos;
            }

            result.addElement(line);
            pos += end;
         } else if (lastBreak != 0) {
            int newline;
            if ((newline = rest.substring(0, lastBreak).indexOf("\n")) != -1) {
               lastBreak = newline;
            }

            result.addElement(rest.substring(0, lastBreak));
            pos += lastBreak + 1;
         } else {
            int newline;
            if ((newline = rest.substring(0, end).indexOf("\n")) != -1) {
               end = newline;
            }

            result.addElement(rest.substring(0, end));
            pos += end + 1;
         }
      }

      String[] lineArray = new String[result.size()];

      for (int index = 0; index < result.size(); ++index) {
         lineArray[index] = (String)result.elementAt(index);
      }

      return lineArray;
   }

   /**
    * Returns the index of the first space or '~' at or after from, or -1.
    */
   private static int indexOfBreak(String text, int from) {
      for(; from < text.length(); ++from) {
         char ch;
         if ((ch = text.charAt(from)) == ' ' || ch == '~') {
            return from;
         }
      }

      return -1;
   }

   /**
    * Bands start at RGB 10, 60, 107, and each later band drops red by 1, green by 4 and blue by 7,
    * clamped at 0. The clamps matter for small areas: 17 gives step 1 and 17 one-pixel bands, so
    * red reaches 0 at the eleventh band and stays there.
    */
   public final void paintGradient(Graphics graphics, int top, int areaHeight) {
      int red = 10;
      int green = 60;
      int blue = 107;

      // This draws nine bands of areaHeight/9 (at least 1 px), and a remainder adds a band that
      // spills past the area. For example, 100 gives step 11 and ten bands reaching 110.
      for (int step = Math.max(1, areaHeight / 9), y = top; y < top + areaHeight; y += step) {
         graphics.setColor(red, green, blue);
         graphics.fillRect(0, y, this.width, step);
         --red;
         green -= 4;
         blue -= 7;
         if (red < 0) {
            red = 0;
         }

         if (green < 0) {
            green = 0;
         }

         if (blue < 0) {
            blue = 0;
         }
      }

   }

   static {
      // Medium system fonts are the defaults until updateForSize runs; lines stays null until the
      // first wrap.
      boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      lines = null;
   }
}
