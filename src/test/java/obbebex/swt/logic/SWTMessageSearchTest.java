/*
 * Opens three message windows under a main window whose home holds a one-line Migemo dictionary.
 * It then shows the message search window through the event broker and reads its result table
 * after typing into its text field. With Migemo off, matching is case-insensitive and romaji does
 * not reach kanji; with it on, romaji reaches dictionary words. The test also checks that the
 * search window stores its width when closed and that Enter in the field brings the listed window
 * forward.
 */
package obbebex.swt.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static obbebex.swt.MainWindowFixture.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.monazilla.migemo.Migemo;

import obbebex.AppPreferences;
import obbebex.Events;
import obbebex.Message;
import obbebex.MessengerFacade;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindow;

public class SWTMessageSearchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Display display = Display.getDefault();
	private SWTMainWindow main;

	/**
	 * main is a field, so the application is quit after each test, including when an assert fails.
	 */
	@After
	public void quitMain() {
		quit(main);
	}

	private static Message received(String from, String text) {
		Message m = new Message();
		m.userName = from;
		m.message = text;
		m.initialOpened();
		return m;
	}

	private Shell searchShell() {
		Shell[] shells = display.getShells();
		for (int i = 0; i < shells.length; i++) {
			if (shells[i].getText().equals("Search messages")) {
				return shells[i];
			}
		}
		return null;
	}

	/** The rows listed for the typed text, each as "sender|first line". */
	private String[] rows(Shell shell, String typed) {
		((Text) find(shell, Text.class, null)).setText(typed);
		Table table = (Table) find(shell, Table.class, null);
		String[] rows = new String[table.getItemCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = table.getItem(i).getText(0) + "|" + table.getItem(i).getText(1);
		}
		return rows;
	}

	@Test
	public void listsMatchingWindowsPlainlyOrThroughMigemoAndBringsOneForward() throws Exception {
		File home = home(tmp.newFolder(), "dave", 24705, 24706);
		File dictionaries = new File(home, ".obbebex/migemo");
		dictionaries.mkdirs();
		// One reading, かいぎ, with one word, 会議; this entry is the only way "kaigi" can match
		// alice's text.
		Files.write(new File(dictionaries, "dict.txt").toPath(), "かいぎ\t会議\n".getBytes(StandardCharsets.UTF_8));
		main = start(home);
		AppPreferences pref = pref(main);
		MessengerFacade facade = facade(main);
		SWTMessageWindow alice = SWTMessageWindow.openMessage(main, pref, facade, null, received("alice", "明日の会議は十時から\r\nよろしく"), true);
		SWTMessageWindow.openMessage(main, pref, facade, null, received("bob", "Lunch at noon?"), true);
		Message sealed = received("carol", "Lunch? (sealed)");
		sealed.sealed = true;
		sealed.opened = false;
		SWTMessageWindow.openMessage(main, pref, facade, null, sealed, true);
		pref.setUseMigemoInDesktopSearch(false);
		broker(main).notifyEvent(Events.ShowDesktopSearch, null);
		Shell shell = searchShell();
		// Carol's sealed, unopened message is left out even though its text contains "Lunch".
		// Alice's row shows only the text before the \r\n.
		assertArrayEquals(new String[] { "alice|明日の会議は十時から", "bob|Lunch at noon?" }, rows(shell, ""));
		assertArrayEquals(new String[] { "bob|Lunch at noon?" }, rows(shell, "LUNCH"));
		// With Migemo off, romaji "kaigi" does not reach 会議.
		assertEquals(0, rows(shell, "kaigi").length);
		shell.setSize(400, 350);
		shell.close();
		assertEquals(400, pref.getMessageSearchWidth());

		pref.setUseMigemoInDesktopSearch(true);
		broker(main).notifyEvent(Events.ShowDesktopSearch, null);
		shell = searchShell();
		assertArrayEquals(new String[] { "alice|明日の会議は十時から" }, rows(shell, "kaigi"));
		alice.getShell().setMinimized(true);
		find(shell, Text.class, null).notifyListeners(SWT.DefaultSelection, null);
		assertFalse(alice.getShell().getMinimized());
		// Closing the window lets the dictionaries go.
		shell.close();
		// With the dictionary empty, lookup("kaigi") gives only "kaigi", "かいぎ" and "カイギ", and none
		// of them matches 会議.
		assertFalse(Pattern.compile(Migemo.lookup("kaigi")).matcher("会議").find());
	}
}
