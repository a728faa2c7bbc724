package obbebex.swt;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Shell;

import obbebex.RuntimeProperties;

/**
 * The shutdown hook: when the process is ended from outside, it asks the user interface thread
 * to quit, which saves everything, and waits a bounded time for the main loop to end.
 */
public class SWTShutdown implements Runnable {
	private static final int WAIT_MILLIS = 20 * 1000;

	private final SWTMainWindow main;
	private final RuntimeProperties rp;

	public SWTShutdown(SWTMainWindow main, RuntimeProperties rp) {
		this.main = main;
		this.rp = rp;
	}

	public void run() {
		if (rp.isQuit() || SWTMainWindow.exit) {
			return;
		}
		Shell shell = main.getShell();
		if (shell == null) {
			return;
		}
		try {
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!rp.isQuit()) {
						main.quit();
					}
				}
			});
		}
		catch (SWTException e) {
			return;
		}
		try {
			for (int waited = 0; waited < WAIT_MILLIS && !SWTMainWindow.exit; waited += 100) {
				Thread.sleep(100);
			}
		}
		catch (InterruptedException e) {
			// the process ends anyway
		}
	}
}
