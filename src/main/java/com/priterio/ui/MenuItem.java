/*
 * Holds one menu entry's text, wrapped to the menu width minus the scroll bar width.
 */
package com.priterio.ui;

final class MenuItem {
	String[] lines = null;
	
	MenuItem(MenuDialog menu, String txt) {
		lines = TextScreen.splitLines(txt, menu.width - MenuDialog.getScrollBarWidth(menu), MenuDialog.getMargin(), TextScreen.plainFont);
	}
}
