package obbebex.swt.logic;

import org.eclipse.swt.widgets.Display;

import obbebex.EventListener;

/**
 * An event listener whose work runs on the SWT user interface thread: from another thread the
 * call waits until the UI thread has handled the event.
 */
public abstract class AbstractSWTEventListener implements EventListener {

	public void listen(final String eventName, final Object event) {
		Display display = Display.getDefault();
		if (display.getThread() == Thread.currentThread()) {
			handleEvent(eventName, event);
			return;
		}
		display.syncExec(new Runnable() {
			public void run() {
				handleEvent(eventName, event);
			}
		});
	}

	protected abstract void handleEvent(String eventName, Object event);
}
