package obbebex.swt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Moves between the message windows: Ctrl+F6 and Ctrl+Shift+F6 (as Selection events) go to the
 * next and previous window in the order they opened; Ctrl+PageDown and Ctrl+PageUp (KeyDown) go to
 * the next and previous window by screen position, top to bottom and left to right.
 */
public class SWTWindowSwitcher implements Listener {
	private final SWTMessageWindowManager windows;

	public SWTWindowSwitcher(SWTMessageWindowManager windows) {
		this.windows = windows;
	}

	public void handleEvent(Event event) {
		if ((event.stateMask & SWT.MOD1) == 0) {
			return;
		}
		List list = new ArrayList();
		for (int i = 0; i < windows.size(); i++) {
			list.add(windows.get(i));
		}
		if (event.type == SWT.Selection && event.keyCode == SWT.F6) {
			activate(list, ((event.stateMask & SWT.MOD2) == 0) ? 1 : -1);
		}
		else if (event.type == SWT.KeyDown && (event.keyCode == SWT.PAGE_DOWN || event.keyCode == SWT.PAGE_UP)) {
			Collections.sort(list, new Comparator() {
				public int compare(Object o1, Object o2) {
					Point p1 = ((SWTMessageWindow) o1).getShell().getLocation();
					Point p2 = ((SWTMessageWindow) o2).getShell().getLocation();
					return (p1.y != p2.y) ? p1.y - p2.y : p1.x - p2.x;
				}
			});
			activate(list, (event.keyCode == SWT.PAGE_DOWN) ? 1 : -1);
			event.doit = false;
		}
	}

	/**
	 * Activates the window step places after the active one; with none active, the first or last.
	 */
	private void activate(List list, int step) {
		if (list.isEmpty()) {
			return;
		}
		Shell active = Display.getDefault().getActiveShell();
		int index = -1;
		for (int i = 0; i < list.size(); i++) {
			if (((SWTMessageWindow) list.get(i)).getShell() == active) {
				index = i;
			}
		}
		int next = (index == -1) ? ((step > 0) ? 0 : list.size() - 1) : (index + step + list.size()) % list.size();
		((SWTMessageWindow) list.get(next)).activate();
	}
}
