/*
 * Keeps the open message windows in a list in the order they were added; the lookup by shell scans
 * that list, and remove drops the first equal entry.
 */
package obbebex.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class SWTMessageWindowManagerImpl implements SWTMessageWindowManager {
	private final List windows = new ArrayList();

	public int size() {
		return windows.size();
	}

	public SWTMessageWindow get(int index) {
		return (SWTMessageWindow) windows.get(index);
	}

	public SWTMessageWindow get(Shell shell) {
		for (int i = 0; i < windows.size(); i++) {
			// Shells are compared by identity, and the first match is returned.
			if (get(i).getShell() == shell) {
				return get(i);
			}
		}
		return null;
	}

	public void add(SWTMessageWindow window) {
		windows.add(window);
	}

	public void remove(SWTMessageWindow window) {
		windows.remove(window);
	}
}
