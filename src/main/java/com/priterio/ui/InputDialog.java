/*
 * Numeric entry dialog. It draws a title, a grey box holding the entered text and wrapped hint
 * lines beneath it. onKey appends digits or '*' up to maxLength, removes the last character on -8
 * or '#', and sends soft keys to the midlet as commands. Every change repaints at once through the
 * DialogCanvas handler.
 */
package com.priterio.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class InputDialog extends TextScreen {
	private int					maxLength			= 0;
	private String 				input				= null;
	private String[]			hintLines			= null;
	private boolean				inputEnabled		= false;
	private int					margin				= 5;
	
	public InputDialog(String title, String firstCommandLabel, String hint, int maxlen) {
		super();
		
		handler = new DialogCanvas(this);
		// The hint is wrapped only here, to the width minus the margin.
		hintLines = splitLines(hint, width - margin, 0, plainFont);
		setText(title);
		
		// The cap counts both digits and '*' characters.
		maxLength = maxlen;		
		input = null;
	}
	
	/**
	 * The title height is one bold line per title line plus a third of a line; for example, a bold
	 * height of 15 and 2 lines give 30 + 5 = 35. scrollOffset holds the content height between the
	 * title and subtitle bars. Any exception is swallowed, which leaves the previous values in
	 * place.
	 */
	public final void refresh() {
		/* Setup text */
		int				boldHeight;
		
		try {			
			boldHeight = boldFont.getHeight();
			if (lines != null)
				titleHeight = (boldHeight * lines.length) + (boldHeight/3);
			
			if (titleHeight == 0)
				titleHeight = boldHeight + (boldHeight/3);
			
			/* Setup content area */
			scrollOffset = this.height - (titleHeight + subtitleHeight);
			
		}
		catch (Exception ex) {			
		}
	}
	
	public final void show(Display display) {
		try
		{
			// The canvas is made current before the layout is refreshed and painted at once.
			handler.showOn(display);
			refresh();
			handler.repaint();
			handler.serviceRepaints();
		}
		catch (Exception e)
		{
		}
	}
	
	
	public final String getInput() {
		try {
			// Returns null until the first key press or setInput call. After any key press it
			// returns at least "".
			return input;
		}
		catch(Exception ex) {
		}
		
		return null;
	}
	
	public final void setInput(String s) {
		try {
			input = s;
			
			handler.repaint();
			handler.serviceRepaints();
		}
		catch(Exception ex) {
		}
	}

	public final void paint(Graphics g) {
		try {
			int 		top;
			int 		y;
			int			width = this.width;
			int			bottomY = height - subtitleHeight;
			
			/* Paint background an title */
			g.setColor(backgroundColor);
			g.fillRect(0, 0, this.width, this.height);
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

			g.setColor(0x555555);
			int boldHeight = boldFont.getHeight();
			// The box is centred with a margin of width/8 on each side and is one and a half bold
			// lines tall; at a width of 240 it starts at x 30 and is 180 wide.
			g.fillRect(width / 8, y + (boldHeight / 2), (width * 6) / 8, boldHeight * 3 / 2);

			g.setColor(0xFFFFFF);
			g.setFont(boldFont);
			if (input != null)
				g.drawString(input, width / 2, y + (boldHeight / 2) + (boldHeight / 3), Graphics.TOP | Graphics.HCENTER);
			
			g.setFont(plainFont);
			if (hintLines != null) {
				for (int l = 0; l < hintLines.length; l++) {
					// Hints start three bold lines below y, just under the box, which ends two
					// bold lines below y.
					g.drawString(hintLines[l], width / 2, y + (boldHeight * 3), Graphics.TOP | Graphics.HCENTER);
					y += plainLineHeight;
				}
			}
				
			/* Paint subtitle */
			paintGradient(g, bottomY, subtitleHeight);
			
			g.setFont(titleFont);
			g.setColor(focusColor);	

			// Command labels sit at the bottom-left and bottom-right of the subtitle bar, raised
			// by a sixth of the font height.
			if (firstCommand != null)
				g.drawString(firstCommand.getLabel(), 1, (bottomY + subtitleHeight - titleFont.getHeight()) - (titleFont.getHeight() / 6), Graphics.TOP | Graphics.LEFT);
			
			if (secondCommand != null)
				g.drawString(secondCommand.getLabel(), this.width - 1, (bottomY + subtitleHeight - titleFont.getHeight()) - (titleFont.getHeight() / 6), Graphics.TOP | Graphics.RIGHT);
		}
		catch (Exception ex) {
		}
		
	}
	
	/**
	 * A soft key does not end the handling. Negative codes match none of the edit branches below,
	 * so the call then only repaints.
	 */
	public final void onKey(int key) {
		handler.getGameAction(key);
		
		/* Soft keys: -5 / -6 first command, -7 second command */
		if (key == -5 || key == -6)
			midlet.commandAction(firstCommand);
		else if (key == -7)
			midlet.commandAction(secondCommand);

		// Null input becomes "" so the length checks below cannot fail.
		if (input == null)
			input = "";

		if (key >= '0' && key <= '9') {
			if (input.length() < maxLength) {
				int		val;
					
				// Keys are compared as character codes; '5' (53) gives 5, which is appended as
				// "5".
				val = key - '0';
				input = input + val + "";
			}
		}
		else if (key == -8 || key == '#') {
			if (input.length() > 0)
				input = input.substring(0, input.length() - 1);
		}
		else if (key == '*') {
			if (input.length() < maxLength)
				input = input + "*";
		}
		
		handler.repaint();
		handler.serviceRepaints();
	}
}
