/*
 * Hosts a TextScreen dialog as a full-screen canvas: paint calls go to the owner's paint, key
 * presses go to its onKey, and visibility or size changes make the owner recompute its layout.
 * Painting normally goes into a static offscreen image, which is then copied to the screen in one
 * drawImage call. Up and down keys are turned into -1 and -2 for ScrollDialog and MenuDialog
 * owners, which scroll on those codes.
 */
package com.priterio.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogCanvas extends Canvas
{	
	/**
	 * Receives every paint and key event and every layout update from this canvas.
	 */
	private TextScreen		owner;
	private Graphics		g  = null;
	/**
	 * One offscreen image is shared by all dialog canvases. It is created on the first paint, at
	 * the canvas size of that moment, and made anew when the size changes.
	 */
	public static Graphics	og = null;
	public static Image 	oi = null;
	/**
	 * When true, the owner draws into the shared image, which is then copied to the screen. When
	 * false, the owner draws straight onto the screen Graphics.
	 */
	private boolean			useOffscreen = true;
	/**
	 * Set by hideNotify and cleared by showNotify; paint does nothing while it is set.
	 */
	private boolean			hidden = false;
	
	private int				width = 0;
	private int				height = 0;
	
	public DialogCanvas(TextScreen text)
	{
		super();
		
		// Full-screen mode is switched on before the size is read, so the owner lays out for the
		// full display area.
		setFullScreenMode(true);
		
		width = getWidth();
		height = getHeight();
		text.updateForSize(width, height);
		
		owner = text;
	}


	public final void showOn(Display display)
	{
		display.setCurrent(this);
	}
	
	public final void paint(Graphics g)
	{
		if (hidden) return;
		if (useOffscreen)
		{
			// Only a missing image is created here; a changed size is handled by createOffscreen.
			if (oi == null)
			{
				width								= getWidth();
				height								= getHeight();
				oi 									= Image.createImage(width, height);
				DialogCanvas.og 		= oi.getGraphics();
			}
		}
		else
		{
			// The static og then refers to the screen Graphics for this single paint.
			DialogCanvas.og = g;
		}
		
		owner.paint(DialogCanvas.og);
		if (useOffscreen)
		{
			// The image is copied only after the owner has finished drawing, so a partly drawn
			// frame never reaches the screen.
			this.g = g;
			this.g.drawImage(oi, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Because oi is static, a canvas of a different size replaces the image that every other
	 * dialog canvas uses.
	 */
	private void createOffscreen(int W, int H)
	{

			// A size change replaces the image with one of the new size.
			if (useOffscreen && (oi == null || oi.getWidth() != W || oi.getHeight() != H))
			{
				oi = Image.createImage(W, H);
				DialogCanvas.og = oi.getGraphics();
			}

	}

	protected final void sizeChanged(int W, int H)
	{
		super.sizeChanged(W, H);
		
		width = W;
		height = H;
		
		// The order matters: the image is resized first, then the owner gets the new size, rewraps
		// its text and refreshes. serviceRepaints makes the new frame paint before this method
		// returns.
		createOffscreen(width, height);
		owner.updateForSize(width, height);
		owner.rewrapText();
		owner.refresh();
		repaint();
		serviceRepaints();
	}
	
	/* Scrolling dialogs get up keys as -1 and down keys as -2 */
	protected final void keyPressed(final int keyCode) {
		int key = keyCode;
		if ((owner instanceof ScrollDialog || owner instanceof MenuDialog) ) {
			// Game action UP, a raw code of 1 or the '2' key code all become -1.
			if ((getGameAction(key) == Canvas.UP) || (getGameAction(key) == Canvas.KEY_NUM2) || (key == 1) || (key == Canvas.KEY_NUM2))
				key = -1;
				
			// Game action DOWN, a raw code of 6 or the '8' key code all become -2.
			if ((getGameAction(key) == Canvas.DOWN) || (getGameAction(key) == Canvas.KEY_NUM8) || (key == 6) || (key == Canvas.KEY_NUM8))
				key = -2;
		}
		
		// Owners of any other type get the key code unchanged.
		owner.onKey(key);
		
	}
	
	/**
	 * Repeats are ignored, so holding a key scrolls only one step.
	 */
	protected final void keyRepeated(final int keyCode) {
	}
	
	protected final void keyReleased(final int keyCode) {
	}
	
	protected final void hideNotify() {
		hidden = true;
	}
	
	protected final void showNotify() {
		width = getWidth();
		height = getHeight();
		// The size may have changed while the canvas was hidden, so the layout is rebuilt here.
		// hidden is cleared before repaint, so the queued paint is not skipped.
		createOffscreen(width, height);
		owner.updateForSize(width, height);
		owner.rewrapText();
		owner.refresh();
		hidden=false;
		repaint();
	}
}
