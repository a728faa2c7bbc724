/*
 * Reads the display's system menu, null where the platform has none, and gives the item whose ID
 * is SWT.ID_ABOUT an optional new title and the delegate as listener.
 */
package jp.selnolio.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Hooks the About item of the macOS application menu to the delegate's doMenuHelpAbout.
 */
public class SWTMacOSXMenu {

	public void hookApplicationMenu(Display display, String aboutText, ListenerDelegate actions) {
		Menu menu = display.getSystemMenu();
		if (menu == null) {
			return;
		}
		MenuItem[] items = menu.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getID() == SWT.ID_ABOUT) {
				if (aboutText != null) {
					items[i].setText(aboutText);
				}
				// The delegate then calls a public doMenuHelpAbout(SelectionEvent) on its
				// subclass.
				actions.register(items[i], "doMenuHelpAbout");
				items[i].addSelectionListener(actions);
			}
		}
	}
}
