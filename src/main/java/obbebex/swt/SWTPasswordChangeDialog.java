/*
 * Shows a modal dialog with two password fields and OK and Cancel buttons, whose clicks reach the
 * Actions handlers through registerAndAddListener under their method names. The result is held in
 * this object's password field, not in the shell, so getPassword still gives it after the shell is
 * disposed. OK replaces it only when both entries match.
 */
package obbebex.swt;

import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Password;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a new password, typed twice. OK keeps it in its stored form; Cancel and the close box
 * keep the password held before. The dialog can be opened again and again.
 */
public class SWTPasswordChangeDialog {
	private static final MessageMap mm = MessageMap.getMessageMap();

	private final Shell parent;
	private final String title;
	/** The stored form, as Password.getStoredPassword gives it. */
	private String password = "";

	/**
	 * Each open replaces these, and the Actions handlers read them, so a handler acts on the
	 * widgets of the latest open.
	 */
	private Shell shell;
	private Text newPassword;
	private Text confirmation;

	public SWTPasswordChangeDialog(Shell parent, String title) {
		this.parent = parent;
		this.title = title;
	}

	public void setPassword(String stored) {
		this.password = stored;
	}

	/**
	 * @return the stored form of the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Builds a new shell on every call and returns at once.
	 */
	public void open() {
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new GridLayout(2, false));

		new Label(shell, SWT.NULL).setText(mm.get("SWTPasswordChangeDialog.newPassword"));
		newPassword = new Text(shell, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		newPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(shell, SWT.NULL).setText(mm.get("SWTPasswordChangeDialog.confirmation"));
		confirmation = new Text(shell, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		confirmation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The button row spans both grid columns and sits at the right edge; its two equal-width
		// columns make OK and Cancel the same width.
		Composite buttons = new Composite(shell, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.END;
		buttons.setLayoutData(gd);
		buttons.setLayout(new GridLayout(2, true));
		Actions actions = new Actions();
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setText(mm.get("SWTPasswordChangeDialog.ok"));
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		actions.registerAndAddListener(ok, "doButtonOK");
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText(mm.get("SWTPasswordChangeDialog.cancel"));
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		actions.registerAndAddListener(cancel, "doButtonCancel");
		// Pressing Enter in either text field triggers OK.
		shell.setDefaultButton(ok);

		shell.pack();
		// Widens the packed shell to at least 320 pixels: a packed width of 250 becomes 320, and
		// one of 400 stays 400.
		shell.setSize(Math.max(shell.getSize().x, 320), shell.getSize().y);
		SWTUtils.moveToCenter(shell);
		shell.open();
	}

	public class Actions extends ListenerDelegate {
		/**
		 * Shows the exception's text in an error box over this dialog.
		 */
		protected void handleException(Exception e) {
			SWTUtils.showError(shell, String.valueOf(e));
		}

		public void doButtonOK(SelectionEvent e) {
			String typed = newPassword.getText();
			// On a mismatch the confirmation is cleared and the first entry is selected for
			// retyping; the dialog stays open and the held password is unchanged.
			if (typed.equals(confirmation.getText()) == false) {
				SWTUtils.showError(shell, mm.get("SWTPasswordChangeDialog.mismatch"));
				confirmation.setText("");
				newPassword.selectAll();
				newPassword.setFocus();
				return;
			}
			// Only the stored form is kept, and then the shell is closed.
			password = new Password(typed).getStoredPassword();
			shell.dispose();
		}

		public void doButtonCancel(SelectionEvent e) {
			shell.dispose();
		}
	}
}
