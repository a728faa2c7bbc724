/*
 * Turns each open notice, whose payload must be the opener as a Member, into a localized text
 * built from the opener's user and computer names. It then shows that text in the way the
 * open-notice preference chooses.
 */
package obbebex.swt.logic;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.swt.widgets.NotifyWindow;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.Member;
import obbebex.swt.SWTTaskTray;

/**
 * A peer opened a sealed message of this user: shown, as the preferences say, in a balloon that
 * slides in and out, in an alert, or not at all.
 */
public class SWTOpenNoticeReceived extends AbstractSWTEventListener {
	private static final MessageMap mm = MessageMap.getMessageMap();

	private final AppPreferences pref;

	public SWTOpenNoticeReceived(AppPreferences pref, SWTTaskTray tray) {
		this.pref = pref;
	}

	protected void handleEvent(String eventName, Object event) {
		Member opener = (Member) event;
		String text = mm.get("SWTOpenNoticeReceived.message", new Object[] { opener.userName, opener.computerName });
		// The preference is read again for each notice, so a change takes effect with the next
		// one.
		switch (pref.getOpenNoticeDisplay()) {
			case AppPreferences.OPEN_NOTICE_DISPLAY_BALLOON: {
				// The balloon hides and closes by itself, and clicking its label hides it at once.
				final NotifyWindow balloon = new NotifyWindow(Display.getDefault(), null);
				balloon.setAutoHide(true);
				balloon.setAutoClose(true);
				balloon.getComposite().setLayout(new FillLayout());
				Label label = new Label(balloon.getComposite(), SWT.NONE);
				label.setText(text);
				label.addMouseListener(new MouseAdapter() {
					public void mouseUp(MouseEvent e) {
						balloon.hide();
					}
				});
				balloon.show();
				break;
			}
			case AppPreferences.OPEN_NOTICE_DISPLAY_ALERT: {
				// showInformation needs a parent shell, so a temporary one is created and disposed
				// as soon as the call returns.
				Shell shell = new Shell(Display.getDefault());
				SWTUtils.showInformation(shell, mm.get("SWTOpenNoticeReceived.title"), text);
				shell.dispose();
				break;
			}
			// Any other preference value shows nothing.
			default:
		}
	}
}
