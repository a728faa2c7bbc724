package jp.selnolio.swt.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Plain SWT helpers: message boxes, monitors and shell geometry.
 */
public class SWTUtils {

	private static int open(Shell shell, int style, String title, String message) {
		MessageBox box = new MessageBox(shell, style);
		if (title != null) {
			box.setText(title);
		}
		box.setMessage(message);
		return box.open();
	}

	public static void showError(Shell shell, String message) {
		open(shell, SWT.ICON_ERROR | SWT.OK, null, message);
	}

	public static void showWarning(Shell shell, String message) {
		open(shell, SWT.ICON_WARNING | SWT.OK, null, message);
	}

	public static void showInformation(Shell shell, String title, String message) {
		open(shell, SWT.ICON_INFORMATION | SWT.OK, title, message);
	}

	/**
	 * @return true when the user answers yes
	 */
	public static boolean showConfirm(Shell shell, String title, String message) {
		return open(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO, title, message) == SWT.YES;
	}

	/**
	 * @return true when the user chooses to retry
	 */
	public static boolean showErrorAndConfirm(Shell shell, String title, String message) {
		return open(shell, SWT.ICON_ERROR | SWT.RETRY | SWT.CANCEL, title, message) == SWT.RETRY;
	}

	/**
	 * Centres the shell on its parent, or on the primary monitor for a top-level shell.
	 */
	public static void moveToCenter(Shell shell) {
		Rectangle area;
		if (shell.getParent() != null) {
			area = shell.getParent().getBounds();
		}
		else {
			area = shell.getDisplay().getPrimaryMonitor().getClientArea();
		}
		Point size = shell.getSize();
		shell.setLocation(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
	}

	public static Shell getShellFromWidget(Widget widget) {
		if (widget instanceof Control) {
			return ((Control) widget).getShell();
		}
		return null;
	}

	/**
	 * The monitor under the pointer, or the primary monitor when none holds it.
	 */
	public static Monitor getPointedMonitor(Display display, Monitor[] monitors) {
		Point p = display.getCursorLocation();
		int index = getMonitorIndexByCoordinate(monitors, p.x, p.y);
		return (index == -1) ? display.getPrimaryMonitor() : monitors[index];
	}

	public static Rectangle getPointedMonitorClient(Display display) {
		return getPointedMonitor(display, display.getMonitors()).getClientArea();
	}

	/**
	 * The client area of the monitor holding the point, or of the primary monitor.
	 */
	public static Rectangle getMonitorClientByCoordinate(int x, int y, Display display) {
		Monitor[] monitors = display.getMonitors();
		int index = getMonitorIndexByCoordinate(monitors, x, y);
		return (index == -1) ? display.getPrimaryMonitor().getClientArea() : monitors[index].getClientArea();
	}

	/**
	 * @return the index of the monitor whose bounds hold the point, or -1
	 */
	public static int getMonitorIndexByCoordinate(Monitor[] monitors, int x, int y) {
		for (int i = 0; i < monitors.length; i++) {
			if (monitors[i].getBounds().contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Bounds of the visible, not minimized shells of the default display.
	 */
	public static Rectangle[] getVisibleShellRects() {
		Shell[] shells = Display.getDefault().getShells();
		List rects = new ArrayList();
		for (int i = 0; i < shells.length; i++) {
			if (shells[i].isVisible() && !shells[i].getMinimized()) {
				rects.add(shells[i].getBounds());
			}
		}
		return (Rectangle[]) rects.toArray(new Rectangle[rects.size()]);
	}

	/**
	 * @return the first of rects that overlaps rect, or null
	 */
	public static Rectangle getIntersectRect(Rectangle rect, Rectangle[] rects) {
		for (int i = 0; i < rects.length; i++) {
			if (rect.intersects(rects[i])) {
				return rects[i];
			}
		}
		return null;
	}

	/**
	 * True when a width by height window at x, y lies inside display, padding pixels from each
	 * edge.
	 */
	public static boolean withinDisplay(Rectangle display, int width, int height, int padding, int x, int y) {
		return x >= display.x + padding && y >= display.y + padding
			&& x + width <= display.x + display.width - padding
			&& y + height <= display.y + display.height - padding;
	}

	public static void enableAllShells() {
		Shell[] shells = Display.getDefault().getShells();
		for (int i = 0; i < shells.length; i++) {
			shells[i].setEnabled(true);
		}
	}

	/**
	 * Pops up the button's menu (its data when that is a Menu) just below the button.
	 */
	public static void showButtonPopupMenu(SelectionEvent event) {
		Button button = (Button) event.widget;
		Menu menu = (button.getData() instanceof Menu) ? (Menu) button.getData() : button.getMenu();
		if (menu == null) {
			return;
		}
		Rectangle r = button.getBounds();
		menu.setLocation(button.getParent().toDisplay(r.x, r.y + r.height));
		menu.setVisible(true);
	}

	public static boolean isCarbon() {
		return SWT.getPlatform().equals("carbon");
	}
}
