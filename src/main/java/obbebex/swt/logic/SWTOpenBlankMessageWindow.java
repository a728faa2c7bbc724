/*
 * Opens an empty message window on the UI thread for either of two events, handing the main
 * window, preferences, facade and logger from the constructor straight to
 * SWTMessageWindow.openNewMessageWindow; the payload is ignored.
 */
package obbebex.swt.logic;

import obbebex.AppPreferences;
import obbebex.Events;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindow;

/**
 * OpenBlankMessageWindow and OpenBlankIndependentMessageWindow: a window for a new message, the
 * latter independent of the main window.
 */
public class SWTOpenBlankMessageWindow extends AbstractSWTEventListener {
	private final SWTMainWindow main;
	private final AppPreferences pref;
	private final MessengerFacade facade;
	private final MessageLogger logger;

	public SWTOpenBlankMessageWindow(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger) {
		this.main = main;
		this.pref = pref;
		this.facade = facade;
		this.logger = logger;
	}

	protected void handleEvent(String eventName, Object event) {
		// Only the event name picks the kind of window, so any other registered name, such as
		// OpenBlankMessageWindow, gives a window that is not independent.
		boolean independent = Events.OpenBlankIndependentMessageWindow.equals(eventName);
		SWTMessageWindow.openNewMessageWindow(main, pref, facade, logger, null, independent, false);
	}
}
