package com.priterio.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Ends the MIDlet on any command. The screen argument is not kept.
 */
final class ExitHandler implements CommandListener {
	ExitHandler(MScreen screen) {
	}
	
	public final void commandAction(Command c, Displayable s) {
		// ExitHandler, let's break out and kill this thing
		MScreen.midlet.notifyDestroyed();
	}
}
