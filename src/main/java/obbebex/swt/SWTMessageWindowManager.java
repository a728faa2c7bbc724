package obbebex.swt;

import org.eclipse.swt.widgets.Shell;

/**
 * The message windows open on the desktop, in the order they opened.
 */
public interface SWTMessageWindowManager {
	int size();

	SWTMessageWindow get(int index);

	/**
	 * @return the message window of that shell, or null
	 */
	SWTMessageWindow get(Shell shell);

	void add(SWTMessageWindow window);

	void remove(SWTMessageWindow window);
}
