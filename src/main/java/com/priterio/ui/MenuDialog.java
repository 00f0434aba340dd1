/*
 * Selection list dialog. Each menu string is wrapped into a MenuItem. selectedIndex moves on -1
 * and -2 from DialogCanvas and wraps around at both ends. When the list is taller than the content
 * area, a window of items from firstVisible up to lastVisible, together with a scroll thumb,
 * follows the selection. Soft keys -5 or -6 fire the first command, -7 fires the second. The
 * static closing flag drops keys while show runs and after a selection.
 */
package com.priterio.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MenuDialog extends TextScreen {
	private MenuItem[]			items 					= null;
	private  static int			margin					= 10;
	private static int			textAnchor				= Graphics.TOP | Graphics.LEFT;
	private int					selectedIndex			= 0;
	/**
	 * Four thirds of the plain font height; a 15-pixel font gives 20.
	 */
	private int					lineHeight				= (plainFont.getHeight() << 2) / 3;
	private int					scrollBarWidth			= 5;
	private boolean				scrollable				= false;		
	/**
	 * These start from the TextScreen values at construction and are recomputed by refresh.
	 */
	private int 				thumbY					= titleHeight;
	private int					thumbHeight				= scrollOffset;
	private int					thumbStep				= 0;
	private int					firstVisible			= 0;
	private int					lastVisible				= 0;
	private int					visibleCount			= 0;
	
	/**
	 * Shared by all menus. A selection sets it, and it stays set until some MenuDialog's show
	 * finishes, so keys are ignored in between.
	 */
	public static boolean 		closing					= false;

	public MenuDialog(String text, String[] menu) {		
		super();
		try {
			handler = new DialogCanvas(this);
			setText(text);
			// Each item is wrapped to this dialog's width minus the scroll bar width.
			items = new MenuItem[menu.length];
			for (int i = 0; i < menu.length;i++)
				items[i] = new MenuItem(this, menu[i]);								
		}
		catch(Exception err) {
			// An exception leaves items null or partly filled; it is only printed.
			System.out.println("MDialog constructor err:" + err);
		}
	}

	public final void refresh() {
		selectedIndex = 0;
	
		/* Setup text */
		int				boldHeight;
				
		boldHeight = boldFont.getHeight();
		if (lines != null)
			titleHeight = (boldHeight * lines.length) + (boldHeight/3);
		
		if (titleHeight == 0)
			titleHeight = boldHeight + (boldHeight/3);
		
		/* Setup list dialog */
			scrollOffset = this.height - (titleHeight + subtitleHeight);
			firstVisible = 0;
			// The visible count is the content height divided by lineHeight; for example, 200/20
			// gives 10 items. It counts items, not wrapped lines.
			lastVisible = scrollOffset / lineHeight;
			visibleCount = lastVisible;
			
			if (items != null && items.length > lastVisible) {
				scrollable = true;
				int	extra = items.length - lastVisible;
				
				thumbHeight = scrollOffset / 3;
				// The thumb is a third of the track, so it travels the other two thirds in one
				// step per extra item. For example, with a content height of 200, 15 items and 10
				// visible, the thumb is 66 and the step is 132/5 = 26.
				thumbStep = thumbHeight * 2; thumbStep /= extra;
					
				resetScroll();
			}
	}
	
	private void resetScroll() {
		thumbY = titleHeight;
		firstVisible = 0;
		lastVisible = scrollOffset / lineHeight;
	}
	
	public final void show(Display display) {
		// Keys that arrive while the menu is refreshed and shown are dropped.
		closing = true;
		
		refresh();
		
		handler.showOn(display);
		handler.repaint();
		handler.serviceRepaints();
		
		closing = false;
	}
	
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void paint(Graphics g) {
		int 		top;
		int 		y;
		int			width = this.width;
		int			bottomY = height - subtitleHeight;
		
		/* Paint background an title */
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);
		paintGradient(g, 0, titleHeight);
		
		g.setColor(foregroundColor);
		g.setFont(boldFont);
		
		/* Paint title lines */
		top = boldFont.getHeight() / 6;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], width / 2, top, Graphics.HCENTER | Graphics.TOP);
			top += boldFont.getHeight();
			
		}
		
		int			titleGap;
		
		titleGap = boldFont.getHeight() / 6;
		y = top + titleGap;
		y += 3;

		g.setFont(plainFont);
		g.setColor(selectionColor);
		for (int i = 0; i < items.length; i++) {
			// Only items in the window are drawn; y advances for visible items alone.
			if (i < firstVisible || i >= lastVisible)
				continue;
			
			MenuItem				curItem = items[i];
			String[]					curLines = curItem.lines;
			
			if (i == selectedIndex) {
				g.setColor(0xF53F07);
				// The highlight covers every line of the item: plainLineHeight+4 for the first
				// line and lineHeight for each further one. It starts 2 pixels above the text.
				g.fillRect(0, y - 2, width - scrollBarWidth, (plainLineHeight + 4) + (lineHeight * (curLines.length - 1)));
			}
			
			g.setColor(selectionColor);
			for (int k = 0; k < curLines.length; k++) {
				// The left inset is width/margin/2, which is width/20; a width of 240 gives 12.
				g.drawString(curLines[k], width / margin / 2, y, textAnchor);
				y += lineHeight;
			}
		}

		/* Paint subtitle */
		paintGradient(g, bottomY, subtitleHeight);
		
		g.setFont(titleFont);
		g.setColor(focusColor);	

		if (firstCommand != null)
			g.drawString(firstCommand.getLabel(), 1, (bottomY + subtitleHeight - titleFont.getHeight()) - (titleFont.getHeight() / 6), Graphics.TOP | Graphics.LEFT);
		
		if (secondCommand != null)
			g.drawString(secondCommand.getLabel(), width - 1, (bottomY + subtitleHeight - titleFont.getHeight()) - (titleFont.getHeight() / 6), Graphics.TOP | Graphics.RIGHT);
		
		if (scrollable) {
			g.setColor(10, 60, 107);
			g.drawLine(width - scrollBarWidth, titleHeight + 1, width - scrollBarWidth, titleHeight + scrollOffset - 2);	
			// The thumb is drawn 3 pixels wide, just right of the track line.
			g.fillRect(width - (scrollBarWidth - 2), thumbY + 1, scrollBarWidth - 2, thumbHeight - 2);
		}
	}
	
	public final void onKey(int key) {		
		if (closing)
			return;
	
		/* Soft keys: -5 / -6 select, -7 second command */
		switch (key) {
			case -5:
			case -6:
				// closing is set before the command runs. -5 and -6 match no case in the scroll
				// switch below.
				closing = true;
				midlet.commandAction(firstCommand);
				break;

			case -7:
				midlet.commandAction(secondCommand);
				break;
		}		
		
		/* Scrolling: -1 up, -2 down */
		switch (key) {
			case -1:
				selectedIndex--;
				// Wrapping from the top selects the last item and moves the window and thumb to
				// the end.
				if (selectedIndex < 0) {
					selectedIndex = items.length - 1;
					thumbY = titleHeight + scrollOffset - thumbHeight;
					lastVisible = items.length;
					firstVisible = lastVisible - (scrollOffset/lineHeight);
				}
				
				// The window moves up only once the selection is above the last visibleCount
				// items. With 15 items and 10 visible, after a wrap to 14 the window stays at
				// 5..15 until index 4 is reached.
				if (!scrollable || selectedIndex >= items.length - visibleCount)
					break;
				
				firstVisible--;
				lastVisible = firstVisible + visibleCount;
				thumbY -= thumbStep;				
				
				// Undoes the step if the window would start before item 0.
				if (firstVisible < 0) {
					firstVisible++;
					lastVisible = firstVisible + visibleCount;
					thumbY += thumbStep;				
				}
				
				break;
				
			case -2:
				selectedIndex++;
				// Wrapping past the end returns to item 0 and the top of the window.
				if (selectedIndex >= items.length) {
					selectedIndex = 0;
					resetScroll();						
				}
				
				// The window moves down only once the selection reaches visibleCount. With 10
				// visible, index 10 moves the window to 1..11.
				if (!scrollable || selectedIndex < visibleCount)
					break;
				
				firstVisible++;
				lastVisible = firstVisible + visibleCount;
				thumbY += thumbStep;
				
				// The window may start no later than items.length - visibleCount.
				if (firstVisible > items.length - visibleCount) {
					firstVisible--;
					lastVisible = firstVisible + visibleCount;
					thumbY -= thumbStep;						
				}
				
				break;
		}
		handler.repaint();
		handler.serviceRepaints();
	}

	/**
	 * Gives MenuItem the scroll bar width to take off the wrap width.
	 */
	static int getScrollBarWidth(MenuDialog menu) {
		return menu.scrollBarWidth;
	}

	static int getMargin() {
		return margin;
	}
}
