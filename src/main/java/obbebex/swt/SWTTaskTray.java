package obbebex.swt;

import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

import obbebex.EventBroker;
import obbebex.Events;

/**
 * The icon in the system tray, when the display has one. A click displays the pending messages
 * while there are any, and otherwise brings the main window forward; the menu opens on a right
 * click.
 */
public class SWTTaskTray {
	private static final MessageMap mm = MessageMap.getMessageMap();

	private final TrayItem item;
	private boolean pending;

	public SWTTaskTray(final EventBroker broker, Display display, Shell shell, final Menu menu, boolean hasPending) {
		Tray tray = display.getSystemTray();
		if (tray == null) {
			item = null;
			return;
		}
		item = new TrayItem(tray, SWT.NONE);
		item.setImage(shell.getImage());
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				broker.notifyEvent(pending ? Events.DisplayWindow : Events.FocusMainWindow, null);
			}
		});
		item.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event event) {
				menu.setVisible(true);
			}
		});
		setPending(hasPending);
	}

	public void setPending(boolean pending) {
		this.pending = pending;
		if (item != null && !item.isDisposed()) {
			item.setToolTipText(mm.get(pending ? "SWTTaskTray.pending" : "SWTTaskTray.normal"));
		}
	}

	public boolean isPending() {
		return pending;
	}

	public void dispose() {
		if (item != null && !item.isDisposed()) {
			item.dispose();
		}
	}
}
