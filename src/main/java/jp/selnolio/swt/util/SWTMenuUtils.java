package jp.selnolio.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Builds menus whose items dispatch through a ListenerDelegate.
 */
public class SWTMenuUtils {

	public static Menu addMenuBar(Shell shell) {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);
		return bar;
	}

	/**
	 * Adds an item with a drop-down menu, and returns that menu.
	 */
	public static Menu addCascade(Menu parent, String text) {
		MenuItem item = new MenuItem(parent, SWT.CASCADE);
		item.setText(text);
		Menu menu = new Menu(parent);
		item.setMenu(menu);
		return menu;
	}

	public static void addSeparator(Menu menu) {
		new MenuItem(menu, SWT.SEPARATOR);
	}

	/**
	 * With useKey the item gets the accelerator and shows keyText beside its text; otherwise it
	 * has neither.
	 */
	public static MenuItem addMenuItem(Menu menu, String text, String keyText, int accelerator, Image image, ListenerDelegate delegate, String methodName, boolean useKey) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		if (useKey && accelerator != 0) {
			item.setText(text + '\t' + keyText);
			item.setAccelerator(accelerator);
		}
		else {
			item.setText(text);
		}
		if (image != null) {
			item.setImage(image);
		}
		delegate.register(item, methodName);
		item.addSelectionListener(delegate);
		return item;
	}
}
