package obbebex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import obbebex.EventBroker;
import obbebex.Events;

/**
 * Watches for input: no key or mouse input, and no move of the pointer, for the limit raises
 * StartAutoAbsence; the next input raises EndAutoAbsence.
 */
public class SWTPresenceWatcher implements Listener, Runnable {
	private final Display display;
	private final EventBroker broker;
	private final int limitMillis;
	private final int checkMillis;
	private long lastInput;
	private Point lastCursor;
	private boolean absent;

	public SWTPresenceWatcher(Display display, EventBroker broker, int limitMillis) {
		this.display = display;
		this.broker = broker;
		this.limitMillis = limitMillis;
		this.checkMillis = Math.min(1000, Math.max(50, limitMillis / 4));
	}

	public void startWatching() {
		lastInput = System.currentTimeMillis();
		lastCursor = display.getCursorLocation();
		display.addFilter(SWT.KeyDown, this);
		display.addFilter(SWT.MouseDown, this);
		display.addFilter(SWT.MouseMove, this);
		display.timerExec(checkMillis, this);
	}

	/**
	 * Input in one of the application's windows.
	 */
	public void handleEvent(Event event) {
		input();
	}

	private void input() {
		lastInput = System.currentTimeMillis();
		if (absent) {
			absent = false;
			broker.notifyEvent(Events.EndAutoAbsence, null);
		}
	}

	/**
	 * The periodic check, which also sees the pointer move outside the application.
	 */
	public void run() {
		if (display.isDisposed()) {
			return;
		}
		Point cursor = display.getCursorLocation();
		if (!cursor.equals(lastCursor)) {
			lastCursor = cursor;
			input();
		}
		else if (!absent && System.currentTimeMillis() - lastInput >= limitMillis) {
			absent = true;
			broker.notifyEvent(Events.StartAutoAbsence, null);
		}
		display.timerExec(checkMillis, this);
	}
}
