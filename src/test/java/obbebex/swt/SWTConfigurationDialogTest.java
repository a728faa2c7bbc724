/*
 * Drives the preferences dialog and the absence dialog through their buttons on a main window that
 * the fixture starts from a temporary home, then checks what lands in AppPreferences, in the saved
 * properties file and in the MessengerFacade. Each test stores its window in main, and quitMain
 * closes it after the test whatever the outcome. The first test subclasses the dialog so that a
 * refusal's message is captured instead of shown.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static obbebex.swt.MainWindowFixture.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obbebex.AppPreferences;
import obbebex.BaseMain;
import obbebex.LaunchConfigurations;
import obbebex.MessengerFacade;

/**
 * The preferences and absence dialogs, driven through their buttons. Off Windows, setWindowTitle
 * and setupHotkeys are all that OK reaches of the main window when no messenger setting changes.
 */
public class SWTConfigurationDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SWTMainWindow main;

	@After
	public void quitMain() {
		quit(main);
	}

	/** The text field beside the label. */
	private static Text textOf(Shell shell, String label) {
		// Finds the label, then returns the control created right after it under the same parent,
		// so it relies on each field directly following its label; a label that is its parent's
		// last child yields null.
		Control l = find(shell, Label.class, label);
		Control[] siblings = l.getParent().getChildren();
		for (int i = 0; i < siblings.length - 1; i++) {
			if (siblings[i] == l) {
				return (Text) siblings[i + 1];
			}
		}
		return null;
	}

	@Test
	public void okRefusesATooLongNameAndSavesAChangedValue() throws Exception {
		main = start(home(tmp.newFolder(), "alice", 24701, 24702));
		final AppPreferences pref = pref(main);
		// The dialog is made to open on another tab, so the later check for tab 0 shows that the
		// refusal moved to the tab holding the user name.
		pref.setLastPreferenceTabIndex(2);
		final String[] shown = new String[1];
		// The override records the refusal in a one-element array, since the anonymous class can
		// only capture a final local.
		SWTConfigurationDialog dialog = new SWTConfigurationDialog(main, main, facade(main), pref,
				(LaunchConfigurations) invoke(BaseMain.class, main, "getLaunchConfigurations")) {
			void showError(String message) {
				shown[0] = message;
			}
		};
		dialog.open();
		// The dialog is taken as the main window's first child shell, which holds only while no
		// other child shell is open.
		Shell shell = main.getShell().getShells()[0];
		Text userName = textOf(shell, "User name");
		// Kept so the field can be set back to its stored value once the refusal is seen.
		String name = userName.getText();

		// 26 double-byte characters are 52 bytes in Windows-31J, past the 50 of a packet.
		userName.setText("\u3042".repeat(26));
		// The quote string is changed in the same pass, so the refused OK can be shown to have
		// saved nothing.
		textOf(shell, "Quote string").setText("| ");
		click(shell, "OK");
		assertEquals(MessageMap.getMessageMap().get("StringControlChecker.reason", new Object[] { Integer.valueOf(50) }), shown[0]);
		assertFalse(shell.isDisposed());
		assertEquals(0, ((TabFolder) find(shell, TabFolder.class, null)).getSelectionIndex());
		assertEquals(">", pref.getQuoteString());

		// The field's key filter weighs the text before the change with the selection taken out.
		userName.selectAll();
		userName.setText(name);
		click(shell, "OK");
		// With an acceptable name restored, OK passes, closes the dialog and applies the pending
		// quote string.
		assertTrue(shell.isDisposed());
		assertEquals("| ", pref.getQuoteString());
		Properties saved = new Properties();
		// Read from disk rather than from pref, to show that OK wrote the file and did not only
		// change the in-memory value.
		FileInputStream in = new FileInputStream(new File(pref.getBasePath(), "obbebex.properties"));
		saved.load(in);
		in.close();
		assertEquals("| ", saved.getProperty(AppPreferences.QUOTE));
		// The refused name was put back, so the stored one stays.
		assertEquals("alice", saved.getProperty(AppPreferences.USER_NAME));
	}

	@Test
	public void absenceDialogSwitchesThroughTheFacade() throws Exception {
		main = start(home(tmp.newFolder(), "alice", 24703, 24704));
		AppPreferences pref = pref(main);
		MessengerFacade facade = facade(main);
		Shell parent = main.getShell();

		// The constructor itself opens the dialog, which is why its shell can be fetched at once.
		new SWTAbsenceDialog(parent, facade, pref, false);
		Shell shell = parent.getShells()[0];
		((Text) find(shell, Text.class, null)).setText("Back at three.");
		click(shell, "Absent");
		assertTrue(shell.isDisposed());
		assertTrue(facade.isAbsence());
		assertEquals("Back at three.", pref.getAbsenceMessage());

		new SWTAbsenceDialog(parent, facade, pref, false);
		// Cancel leaves the absence raised by the previous Absent untouched.
		click(parent.getShells()[0], "Cancel");
		assertTrue(facade.isAbsence());

		new SWTAbsenceDialog(parent, facade, pref, false);
		click(parent.getShells()[0], "Present");
		assertFalse(facade.isAbsence());
	}
}
