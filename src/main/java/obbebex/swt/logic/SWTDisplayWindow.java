package obbebex.swt.logic;

import java.util.Iterator;

import obbebex.AppPreferences;
import obbebex.Events;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageStorage;
import obbebex.swt.SWTMessageWindow;
import obbebex.swt.SWTTaskTray;

/**
 * DisplayWindow and ShowInIndependentWindow: each pending message opens in a message window,
 * independent of the main window for the latter or when the preferences say so, and the tray's
 * pending state clears.
 */
public class SWTDisplayWindow extends AbstractSWTEventListener {
	private final SWTMainWindow main;
	private final AppPreferences pref;
	private final MessengerFacade facade;
	private final SWTMessageStorage storage;
	private final SWTTaskTray tray;
	private final MessageLogger logger;

	public SWTDisplayWindow(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, SWTMessageStorage storage, SWTTaskTray tray, MessageLogger logger) {
		this.main = main;
		this.pref = pref;
		this.facade = facade;
		this.storage = storage;
		this.tray = tray;
		this.logger = logger;
	}

	protected void handleEvent(String eventName, Object event) {
		boolean independent = Events.ShowInIndependentWindow.equals(eventName);
		for (Iterator it = storage.takePending().iterator(); it.hasNext();) {
			SWTMessageWindow.openMessage(main, pref, facade, logger, (Message) it.next(), independent);
		}
		tray.setPending(false);
	}
}
