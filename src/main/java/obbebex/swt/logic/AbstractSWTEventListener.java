package obbebex.swt.logic;

import org.eclipse.swt.widgets.Display;

import obbebex.EventListener;

/**
 * An event listener whose work runs on the SWT user interface thread. From another thread the
 * event is handed to the UI thread and the call returns at once: the broker calls its listeners
 * under its lock, so waiting here while the UI thread waits for that lock (inside a modal dialog's
 * event loop, say) would freeze the program.
 */
public abstract class AbstractSWTEventListener implements EventListener {

	public void listen(final String eventName, final Object event) {
		Display display = Display.getDefault();
		if (display.getThread() == Thread.currentThread()) {
			handleEvent(eventName, event);
			return;
		}
		display.asyncExec(new Runnable() {
			public void run() {
				handleEvent(eventName, event);
			}
		});
	}

	protected abstract void handleEvent(String eventName, Object event);
}
