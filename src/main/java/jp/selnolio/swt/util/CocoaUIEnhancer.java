package jp.selnolio.swt.util;

import org.eclipse.swt.widgets.Display;

/**
 * Hooks the Cocoa application menu's About item to the delegate.
 */
public class CocoaUIEnhancer {
	private final ListenerDelegate actions;

	public CocoaUIEnhancer(ListenerDelegate actions) {
		this.actions = actions;
	}

	public void earlyStartup() {
		new SWTMacOSXMenu().hookApplicationMenu(Display.getDefault(), null, actions);
	}
}
