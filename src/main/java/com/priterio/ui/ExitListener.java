/*
 * Ends the application by calling notifyDestroyed on MScreen.midlet, whichever command fires.
 */
package com.priterio.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ExitListener implements CommandListener {
	ExitListener(MScreen screen) {
	}
	
	public final void commandAction(Command c, Displayable s) {
		MScreen.midlet.notifyDestroyed();
	}
}
