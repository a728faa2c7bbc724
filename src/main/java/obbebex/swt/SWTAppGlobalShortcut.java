/*
 * Turns key presses that hold the first modifier (Ctrl, or Command on macOS) into broker events,
 * with Shift choosing between two events, or between an event and nothing, for each of six
 * letters.
 */
package obbebex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import obbebex.EventBroker;
import obbebex.Events;

/**
 * For windows without the main menu, such as stickies: the main menu's shortcuts that have a
 * broker event notify that event.
 */
public class SWTAppGlobalShortcut implements Listener {
	private final EventBroker broker;

	public SWTAppGlobalShortcut(EventBroker broker) {
		this.broker = broker;
	}

	public void handleEvent(Event event) {
		// Only key presses with the first modifier held go further; other events and plain keys
		// pass through untouched.
		if (event.type != SWT.KeyDown || (event.stateMask & SWT.MOD1) == 0) {
			return;
		}
		boolean shift = (event.stateMask & SWT.MOD2) != 0;
		String eventName = null;
		switch (Character.toLowerCase((char) event.keyCode)) {
			case 'n':
				eventName = shift ? Events.OpenNewStickiesSet : Events.OpenBlankMessageWindow;
				break;
			case 'm':
				eventName = shift ? null : Events.DisplayWindow;
				break;
			case 'd':
				eventName = shift ? Events.ShowDesktopSearch : null;
				break;
			case 'o':
				eventName = shift ? Events.OpenLogViewer : null;
				break;
			case 'j':
				eventName = shift ? null : Events.FocusMainWindow;
				break;
			case 'b':
				eventName = shift ? null : Events.MinimizeAllWindows;
				break;
		}
		if (eventName != null) {
			// Clearing doit stops the widget from also acting on the key, so a shortcut acts once;
			// combinations with no event keep their normal meaning.
			event.doit = false;
			broker.notifyEvent(eventName, null);
		}
	}
}
