/*
 * On the UI thread, minimizes the main window first, then walks the main window's message window
 * manager by index and minimizes each message window's shell; the event's name and payload go
 * unused.
 */
package obbebex.swt.logic;

import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindowManager;

/**
 * Minimizes the main window and every message window.
 */
public class SWTMinimizeAllWindows extends AbstractSWTEventListener {
	private final SWTMainWindow main;

	public SWTMinimizeAllWindows(SWTMainWindow main) {
		this.main = main;
	}

	protected void handleEvent(String eventName, Object event) {
		main.minimize();
		SWTMessageWindowManager windows = main.getSWTMessageWindowManager();
		for (int i = 0; i < windows.size(); i++) {
			windows.get(i).getShell().setMinimized(true);
		}
	}
}
