package obbebex.swt.logic;

import obbebex.AppPreferences;
import obbebex.CheckForUpdates;
import obbebex.EventBroker;
import obbebex.EventListener;
import obbebex.ServerListener;

/**
 * Starts the update check when the days set in the preferences have passed since the last check,
 * at start and again on every event it is registered for (Resumed).
 */
public class SWTCheckForUpdates implements EventListener {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final AppPreferences pref;
	private final ServerListener listener;
	private final EventBroker broker;

	public SWTCheckForUpdates(AppPreferences pref, ServerListener listener, EventBroker broker) {
		this.pref = pref;
		this.listener = listener;
		this.broker = broker;
	}

	/**
	 * Starts the check in its own thread when it is due; 0 days means never.
	 */
	public void scheduleVersionCheck() {
		int days = pref.getCheckForUpdatesDays();
		if (days <= 0) {
			return;
		}
		if (System.currentTimeMillis() - pref.getLastCheckTime() < days * DAY) {
			return;
		}
		new CheckForUpdates(pref, listener, broker).startThread();
	}

	public void listen(String eventName, Object event) {
		scheduleVersionCheck();
	}
}
