/*
 * Every event it receives becomes one setFocus call on the main window, on the SWT thread; the
 * event's name and payload are ignored.
 */
package obbebex.swt.logic;

import obbebex.swt.SWTMainWindow;

/**
 * Brings the main window forward.
 */
public class SWTFocusMainWindow extends AbstractSWTEventListener {
	private final SWTMainWindow main;

	public SWTFocusMainWindow(SWTMainWindow main) {
		this.main = main;
	}

	protected void handleEvent(String eventName, Object event) {
		main.setFocus();
	}
}
