/*
 * Read-only scrolling text dialog. appendRows wraps text into rows, and refresh works out how many
 * rows fit on a page and the thumb geometry. -1 and -2 move the window one row and wrap at both
 * ends. With code entry enabled, key characters are collected in a seven-character buffer, and
 * midlet.hiddenKey is called when the buffer equals unlockCode.
 */
package com.priterio.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ScrollDialog extends TextScreen {
	private static int			textAnchor 			= Graphics.TOP | Graphics.LEFT;
	private boolean				codeEntryEnabled	= false;
	private StringBuffer		codeBuffer			= new StringBuffer();
	/**
	 * Its seven characters match the size of the sliding buffer in onKey.
	 */
	private String				unlockCode			= "*#6249#";
	private int					drawY				= 0;
	private String[]			rows 				= null;
	private int					scrollMargin		= 5;
	private boolean				scrollable			= false;
	private int 				scrollY				= titleHeight;
	private int					thumbHeight			= scrollOffset;
	private int					scrollStep			= 0;
	private int					firstVisible		= 0;
	private int					lastVisible			= 0;
	private int					maxFirstVisible		= 0;
	private int					textX				= 6;

	public ScrollDialog(String title, boolean codeEntry) {
		super();
		
		codeEntryEnabled = codeEntry;
		handler = new DialogCanvas(this);
		setText(title);
	}
	
	public ScrollDialog(String title) {
		super();
		
		handler = new DialogCanvas(this);
		setText(title);
	}
	
	/**
	 * Creates no DialogCanvas and sets no title, and code entry stays off.
	 */
	public ScrollDialog() {
		super();
	}
	
	public final void refresh() {
		/* Setup text */
		int				boldHeight;
				
		boldHeight = boldFont.getHeight();
		if (lines != null)
			titleHeight = (boldHeight * lines.length) + (boldHeight/3);
		
		if (titleHeight == 0)
			titleHeight = boldHeight + (boldHeight/3);
		
		/* Setup list dialog */
		scrollOffset = this.height - (titleHeight + subtitleHeight);
		// Four pixels are kept free. The number of rows per page is scrollOffset divided by the
		// font height; 196/14 gives 14.
		scrollOffset -= 4;
		firstVisible = 0;
		lastVisible = scrollOffset / plainFont.getHeight();
		
		if (rows != null && rows.length > lastVisible) {
			scrollable = true;				
			
			maxFirstVisible = rows.length - lastVisible;
			
			// Height 320 gives a step of 3. The thumb is the height minus twice the title height,
			// minus 4, minus one step per extra row. With a title height of 20 and 10 extra rows
			// that is 320-40-4-30 = 246, so the thumb reaches the bottom after exactly
			// maxFirstVisible steps.
			scrollStep = (this.height - 1) / 80; 
			if (scrollStep > 10)
				scrollStep = 10;
				
			thumbHeight = this.height - (titleHeight << 1); thumbHeight -= 4; thumbHeight -= maxFirstVisible * scrollStep;				
		}	
		
		// Every refresh returns to the first row.
		resetScroll();
	}
	
	private void resetScroll() {
		plainFont.getHeight();
		scrollY = titleHeight;
		firstVisible = 0;
		lastVisible = scrollOffset / plainFont.getHeight();
	}
	
	public final void show(Display display) {
		refresh();

		handler.showOn(display);
		handler.repaint();
		handler.serviceRepaints();
	}
	
	public final void appendRows(String row) {
		// Call show, which runs refresh, after appending so that scrollable and the thumb reflect
		// the new row count.
		if (rows == null) {
			rows = splitLines(row, width - scrollMargin, 0, plainFont);
			return;
		}
		
		String		addLines[] = splitLines(row, width - scrollMargin, 0, plainFont);
		String[]	oldLines = rows;
		
		int			len = 0;
		
		if (oldLines != null) len += oldLines.length;
		if (addLines != null) len += addLines.length;
		
		String[]	array = new String[len];
		int			cnt = 0;
		
		if (oldLines != null)
			for (int i = 0; i < oldLines.length; i++) {
				array[i] = oldLines[i];
				cnt++;
			}
		
		if (addLines != null)
			for (int i = 0; i < addLines.length; i++) {
				// cnt equals the old row count, so new rows follow the old ones.
				array[cnt + i] = addLines[i];
			}
		
		rows = array;
	}

	public final void paint(Graphics g) {
		int			width = this.width;
		int			bottomY = height - subtitleHeight;
		
		/* Paint background an title */
		g.setColor(backgroundColor);
		g.fillRect(0, 0, this.width, this.height);
		paintGradient(g, 0, titleHeight);
		
		g.setColor(foregroundColor);
		g.setFont(boldFont);
		
		/* Paint title lines */
		drawY = boldFont.getHeight() / 6;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], width / 2, drawY, Graphics.HCENTER | Graphics.TOP);
			drawY += boldFont.getHeight();
			
		}
		
		drawY += boldFont.getHeight() / 6;
		drawY += 3;

		g.setFont(plainFont);
		g.setColor(selectionColor);
		// Null rows paint nothing; only rows in the window are drawn.
		for (int i = 0; rows != null && i < rows.length; i++) {
			if (i < firstVisible || i >= lastVisible)
				continue;
				
			g.drawString(rows[i], textX, drawY, textAnchor);
			drawY += plainLineHeight;
		}
			
		/* Paint subtitle */
		paintGradient(g, bottomY, subtitleHeight);
		
		g.setFont(titleFont);
		g.setColor(focusColor);	

		if (firstCommand != null)
			g.drawString(firstCommand.getLabel(), 1, (bottomY + subtitleHeight - titleFont.getHeight()) - (titleFont.getHeight() / 6), Graphics.TOP | Graphics.LEFT);
		
		if (secondCommand != null)
			g.drawString(secondCommand.getLabel(), this.width - 1, (bottomY + subtitleHeight - titleFont.getHeight()) - (titleFont.getHeight() / 6), Graphics.TOP | Graphics.RIGHT);
		
		if (scrollable) {
			g.setColor(10, 60, 107);
			g.drawLine(this.width - scrollMargin, titleHeight + 1, this.width - scrollMargin, titleHeight + scrollOffset);	
			g.fillRect(this.width - (scrollMargin - 2), scrollY + 1, scrollMargin - 2, thumbHeight);
		}
	}
	
	/**
	 * Commands are sent only when set. Handling then goes on, so -1 and -2 also reach the
	 * scrolling and code-entry code.
	 */
	public final void onKey(int key) {
		/* Soft keys: -5 / -6 first command, -7 second command */
		if ((firstCommand != null) && (key == -5 || key == -6))
			midlet.commandAction(firstCommand);
		else if ((secondCommand != null) && (key == -7))
			midlet.commandAction(secondCommand);
		
		if (scrollable) {
			if (key == -1) {
				scrollY -= scrollStep;
				firstVisible--;
				lastVisible--;
				
				// The thumb stops at the top of the track.
				if (scrollY < titleHeight)
					scrollY = titleHeight;
					
				// Scrolling above row 0 wraps to the last full page; with 20 rows and 14 per page
				// the window becomes 6..20 and the thumb moves to the bottom.
				if (firstVisible < 0) {
					scrollY = titleHeight + scrollOffset - thumbHeight;
					lastVisible = rows.length;
					firstVisible = lastVisible - (scrollOffset / plainFont.getHeight());
				}			
			}
			else if (key == -2) {
				scrollY += scrollStep;
				firstVisible++;
				lastVisible++;
		
				// The thumb bottom is clamped at height - titleHeight - 4.
				if (scrollY + thumbHeight > height - titleHeight - 4)
					scrollY = height - thumbHeight - titleHeight - 4;
		
				// Scrolling past the last row wraps back to the top.
				if (lastVisible > rows.length) 
					resetScroll();
			}
			
			handler.repaint();
			handler.serviceRepaints();
		}
		
		if (codeEntryEnabled) {
			// '#' (35) and '*' (42) are below '0' (48), so they reach their own branches. A digit
			// key such as '7' appends "7".
			if ((key >= '0')) {
				int		val;
				
				val = key - '0';
				codeBuffer.append(val + "");
			}
			else if (key == -1)
				codeBuffer.append("2"); // DialogCanvas hands the '2' key over as -1 (scroll up)
			else if (key == '#')
				codeBuffer.append("#");
			else if (key == '*')
				codeBuffer.append("*");
								
			// Only the last seven characters are kept, so the code matches wherever it appears in
			// the key stream.
			if (codeBuffer.length() > 7)
				codeBuffer.deleteCharAt(0);
				
			if (unlockCode.equals(codeBuffer.toString()))
				midlet.hiddenKey();
		}
	}
}
