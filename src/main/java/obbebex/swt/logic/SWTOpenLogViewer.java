package obbebex.swt.logic;

import obbebex.swt.SWTMainWindow;

/**
 * Opens the message log in the log viewer.
 */
public class SWTOpenLogViewer extends AbstractSWTEventListener {
	private final SWTMainWindow main;

	public SWTOpenLogViewer(SWTMainWindow main) {
		this.main = main;
	}

	protected void handleEvent(String eventName, Object event) {
		main.openLogViewer();
	}
}
