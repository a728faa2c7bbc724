package obbebex.swt.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.EventBroker;
import obbebex.Message;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindow;
import obbebex.swt.SWTMessageWindowManager;

/**
 * The desktop search: a window that lists the open message windows whose text holds what is typed,
 * and brings the chosen one forward. With the Migemo preference the typed romaji also finds its
 * kana and dictionary words; the dictionaries stay attached while the window is open. The
 * ShowDesktopSearch event opens the window, or brings it forward when it is open.
 */
public class SWTMessageSearch extends AbstractSWTEventListener {
	private static final MessageMap mm = MessageMap.getMessageMap();

	private final SWTMainWindow main;
	private final Shell parent;
	private final AppPreferences pref;
	private final SWTMessageWindowManager manager;

	private Shell shell;
	private Text query;
	private Table table;
	/** The windows listed in the table, in its row order. */
	private final List hits = new ArrayList();
	/** True while this window holds a Migemo attachment, so that it detaches exactly once. */
	private boolean migemoAttached;

	public SWTMessageSearch(SWTMainWindow main, Shell parent, AppPreferences pref, SWTMessageWindowManager manager, EventBroker broker) {
		this.main = main;
		this.parent = parent;
		this.pref = pref;
		this.manager = manager;
	}

	protected void handleEvent(String eventName, Object event) {
		if (shell == null || shell.isDisposed()) {
			open();
		}
		else {
			shell.setMinimized(false);
			shell.forceActive();
		}
		query.selectAll();
		query.setFocus();
		search();
	}

	/**
	 * A top-level window, so that it shows even while the main window is minimized or hidden.
	 */
	private void open() {
		shell = new Shell(parent.getDisplay(), SWT.SHELL_TRIM);
		shell.setImage(parent.getImage());
		shell.setText(mm.get("SWTMessageSearch.title"));
		shell.setLayout(new GridLayout());

		query = new Text(shell, SWT.SINGLE | SWT.BORDER | SWT.SEARCH);
		query.setMessage(mm.get("SWTMessageSearch.hint"));
		query.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		query.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				search();
			}
		});
		// Enter in the search field chooses the first hit.
		query.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				choose(0);
			}
		});

		table = new Table(shell, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		TableColumn sender = new TableColumn(table, SWT.LEFT);
		sender.setText(mm.get("SWTMessageSearch.sender"));
		sender.setWidth(100);
		TableColumn text = new TableColumn(table, SWT.LEFT);
		text.setText(mm.get("SWTMessageSearch.text"));
		text.setWidth(Math.max(100, pref.getMessageSearchWidth() - 130));
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				choose(table.getSelectionIndex());
			}
		});

		if (pref.getUseMigemoInDesktopSearch()) {
			main.attachMigemoDictionaries(false);
			migemoAttached = true;
		}
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				saveSize();
				hits.clear();
				if (migemoAttached) {
					migemoAttached = false;
					main.detachMigemoDictionaries();
				}
			}
		});

		shell.setSize(pref.getMessageSearchWidth(), pref.getMessageSearchHeight());
		SWTUtils.moveToCenter(shell);
		shell.open();
	}

	/**
	 * Lists the open message windows whose text matches the search field; an empty field lists
	 * them all. A message not yet opened is left out when its window hides the text, sealed by its
	 * sender or by the privacy protection.
	 */
	private void search() {
		String typed = query.getText();
		Matcher matcher = null;
		if (migemoAttached && typed.length() != 0) {
			try {
				matcher = main.compileMigemo(typed);
			}
			catch (PatternSyntaxException e) {
				matcher = null;
			}
		}
		String lower = typed.toLowerCase();

		table.removeAll();
		hits.clear();
		for (int i = 0; i < manager.size(); i++) {
			SWTMessageWindow window = manager.get(i);
			window.synchMessage();
			Message m = window.getMessage();
			if (SWTMessageWindow.isHidden(m, pref)) {
				continue;
			}
			String text = (m.message == null) ? "" : m.message;
			boolean match;
			if (matcher != null) {
				match = matcher.reset(text).find();
			}
			else {
				match = text.toLowerCase().indexOf(lower) != -1;
			}
			if (match) {
				hits.add(window);
				TableItem item = new TableItem(table, SWT.NULL);
				// A message of this user's own has no sender of its own.
				String sender = (m.draft || m.sent) ? pref.getUserName() : m.userName;
				item.setText(new String[] { sender, firstLine(text) });
			}
		}
		if (table.getItemCount() != 0) {
			table.select(0);
		}
	}

	private static String firstLine(String text) {
		int end = text.length();
		int cr = text.indexOf('\r');
		int lf = text.indexOf('\n');
		if (cr != -1) {
			end = cr;
		}
		if (lf != -1 && lf < end) {
			end = lf;
		}
		return text.substring(0, end);
	}

	/**
	 * Brings the window of the given row forward; a row whose window has closed since only
	 * refreshes the list.
	 */
	private void choose(int index) {
		if (index < 0 || index >= hits.size()) {
			return;
		}
		SWTMessageWindow window = (SWTMessageWindow) hits.get(index);
		if (window.getShell().isDisposed()) {
			search();
			return;
		}
		window.activate();
	}

	private void saveSize() {
		Point size = shell.getSize();
		pref.setMessageSearchWidth(size.x);
		pref.setMessageSearchHeight(size.y);
	}

	/**
	 * Keeps the size of the window when it is open; a closed window kept it when it closed.
	 */
	public void saveWindowStatus() {
		if (shell != null && shell.isDisposed() == false) {
			saveSize();
		}
	}
}
