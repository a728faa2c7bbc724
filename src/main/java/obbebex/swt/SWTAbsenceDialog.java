package obbebex.swt;

import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.MessengerFacade;

/**
 * Switches between absent and present. The dialog opens at once and shows the absence message,
 * which the sender of a message gets as the answer while this user is absent. Absent and Present
 * keep the edited message and switch the state through the facade, which announces it to the
 * peers; Cancel changes nothing.
 */
public class SWTAbsenceDialog {
	private static final MessageMap mm = MessageMap.getMessageMap();

	private final MessengerFacade facade;
	private final AppPreferences pref;
	private final Shell shell;
	private final Text message;

	/**
	 * @param atStartup true when the preference "absent at startup" opens the dialog: Absent is
	 *        then the default button whatever the current state
	 */
	public SWTAbsenceDialog(Shell parent, MessengerFacade facade, AppPreferences pref, boolean atStartup) {
		this.facade = facade;
		this.pref = pref;

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setImage(parent.getImage());
		shell.setText(mm.get("SWTAbsenceDialog.title"));
		shell.setLayout(new GridLayout());

		boolean absent = facade.isAbsence();
		new Label(shell, SWT.NULL).setText(mm.get(absent ? "SWTAbsenceDialog.nowAbsent" : "SWTAbsenceDialog.nowPresent"));
		new Label(shell, SWT.NULL).setText(mm.get("SWTAbsenceDialog.message"));
		message = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		message.setText(pref.getAbsenceMessage());
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 320;
		gd.heightHint = message.getLineHeight() * 5;
		message.setLayoutData(gd);

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		buttons.setLayout(new GridLayout(3, true));
		Actions actions = new Actions();
		Button absentButton = createButton(actions, buttons, "SWTAbsenceDialog.absent", "doButtonAbsent");
		Button presentButton = createButton(actions, buttons, "SWTAbsenceDialog.present", "doButtonPresent");
		createButton(actions, buttons, "SWTAbsenceDialog.cancel", "doButtonCancel");
		shell.setDefaultButton((atStartup || absent == false) ? absentButton : presentButton);

		shell.pack();
		// Centred on the monitor: the main window is smaller than the dialog.
		Rectangle area = parent.getMonitor().getClientArea();
		Point size = shell.getSize();
		shell.setLocation(area.x + Math.max(0, (area.width - size.x) / 2), area.y + Math.max(0, (area.height - size.y) / 2));
		shell.open();
	}

	private Button createButton(Actions actions, Composite parent, String key, String methodName) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(mm.get(key));
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		actions.registerAndAddListener(button, methodName);
		return button;
	}

	public class Actions extends ListenerDelegate {
		protected void handleException(Exception e) {
			SWTUtils.showError(shell, String.valueOf(e));
		}

		public void doButtonAbsent(SelectionEvent e) {
			pref.setAbsenceMessage(message.getText());
			facade.setAbsence(true);
			shell.dispose();
		}

		public void doButtonPresent(SelectionEvent e) {
			pref.setAbsenceMessage(message.getText());
			facade.setAbsence(false);
			shell.dispose();
		}

		public void doButtonCancel(SelectionEvent e) {
			shell.dispose();
		}
	}
}
