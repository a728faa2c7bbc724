package obbebex.swt.logic;

import obbebex.Message;
import obbebex.swt.SWTMessageStorage;
import obbebex.swt.SWTTaskTray;

/**
 * A received message waits in the storage until it is displayed, and the tray shows that
 * messages are pending.
 */
public class SWTNewMessageReceived extends AbstractSWTEventListener {
	private final SWTTaskTray tray;
	private final SWTMessageStorage storage;

	public SWTNewMessageReceived(SWTTaskTray tray, SWTMessageStorage storage) {
		this.tray = tray;
		this.storage = storage;
	}

	protected void handleEvent(String eventName, Object event) {
		storage.addPending((Message) event);
		tray.setPending(true);
	}
}
