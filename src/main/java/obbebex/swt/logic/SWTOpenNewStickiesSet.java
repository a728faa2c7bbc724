/*
 * Opens a new stickies set on the UI thread for each event it receives, passing the main window,
 * preferences, facade and logger given at construction straight to
 * SWTMessageWindow.openNewStickiesSet.
 */
package obbebex.swt.logic;

import obbebex.AppPreferences;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindow;

/**
 * OpenNewStickiesSet: a new sticky note.
 */
public class SWTOpenNewStickiesSet extends AbstractSWTEventListener {
	private final SWTMainWindow main;
	private final AppPreferences pref;
	private final MessengerFacade facade;
	private final MessageLogger logger;

	public SWTOpenNewStickiesSet(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger) {
		this.main = main;
		this.pref = pref;
		this.facade = facade;
		this.logger = logger;
	}

	/**
	 * Neither the event name nor its payload is consulted.
	 */
	protected void handleEvent(String eventName, Object event) {
		SWTMessageWindow.openNewStickiesSet(main, pref, facade, logger);
	}
}
