/*
 * Full-screen splash. Each paint fills the screen black and centres the logo, if one loaded. The
 * constructor starts a thread that repaints about every 100 ms until the minimum display time has
 * passed, or until stop() when waitForever is set. After the loop the thread calls
 * screen.showNextScreen, unless waitForever is set.
 */
package com.priterio.ui;

import com.priterio.MoMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas implements Runnable {
	private Image			logo=null;
	private MScreen			screen=null;
	private MoMIDlet		midlet=null;
	private int				minDisplayMillis=3000;
	private boolean			waitForever=false;
	/**
	 * Static, so stop() ends the loop of every SplashCanvas thread.
	 */
	private static boolean	running=true;
	private Graphics		g=null;
	private Image			oi = null;
	private boolean			loaded = false;
	private int 			W = 0;
	private int 			H = 0;
	private int				w = 0;
	
	public SplashCanvas(MoMIDlet midlet, MScreen screen, boolean waitForever) {
		super();
		
		this.midlet = midlet;
		this.screen = screen;
		this.waitForever = waitForever;
		
		setFullScreenMode(true);

		// The logo loads only when isShowSFCLogo is true; a failed load leaves logo null and the
		// screen plain black.
		if (midlet.isShowSFCLogo())
			try {
				logo = Image.createImage("/samsung.png");				
			}
			catch (Exception ex) {
				;
			}
		
		Thread	t;
		t = new Thread(this);
		t.start();
	}
	
	public static void stop() {
		running = false;
	}
	
	private int getScreenWidth() {
		int		w = getWidth();
		
		w=0;
		return getWidth();
	}


	private int getScreenHeight() {
		int		h = getHeight();
		
		h=0;
		return getHeight();
	}
	
	public final void run() {
	    // With no logo the minimum is 0, so the loop ends on the first pass after a millisecond
	    // has passed.
	    if (!midlet.isShowSFCLogo()) minDisplayMillis = 0;
		long	startTime;
		long	now;
	
		startTime = System.currentTimeMillis();	
		while (running) {
			try {
				now = System.currentTimeMillis();
				
				if ((waitForever) || (now - startTime <= minDisplayMillis)) {
					Thread.sleep(100);
				}
				else
					running =  false;	
					
				repaint();
				serviceRepaints();			
			}
			catch (Exception e) {			
				running = false;
			}
		}
		
		// showNextScreen runs on this splash thread, not on the UI event thread.
		if (!waitForever)
			screen.showNextScreen();
	}
	
	/**
	 * Keys are ignored, so the splash cannot be skipped.
	 */
	public final void keyPressed(int key) {}	

	public final void paint(Graphics g) {
		this.g = g;
		
		this.g.setColor(0x000000);
		int		w, h;
		
		w = getScreenWidth();
		h = getScreenHeight();
		this.g.fillRect(0, 0, w, h);
							
		if (logo != null)				
			this.g.drawImage(logo, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
}
