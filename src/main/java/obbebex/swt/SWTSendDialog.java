/*
 * Builds one shell on the first open and afterwards only hides it, so its table, selection and
 * sort order carry over between messages; each open points it at the message window whose text
 * will be sent. refresh rebuilds the rows from main.members in comparator order, and it is called
 * when sorting, resetting and opening, and from outside. Send, or default selection in the table,
 * turns the selected rows into destinations, hides the dialog and calls send. send builds a
 * Message, sends it through the facade under a busy cursor, logs it, saves it if the preferences
 * say so, and reports any destination it did not reach. The sort column and direction are written
 * to the preferences on each sort; bounds and column widths are written in saveWindowStatus.
 */
package obbebex.swt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import obbebex.AppPreferences;
import obbebex.Destination;
import obbebex.EventBroker;
import obbebex.EventListener;
import obbebex.Member;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.UniqueMember;
import obbebex.UniqueMemberComparator;

/**
 * Lists the members online and sends a message window's text to the chosen ones. It listens to
 * Resumed and NetworkChanged, on which this user is announced again so the peers answer.
 */
public class SWTSendDialog implements EventListener {
	private static final MessageMap mm = MessageMap.getMessageMap();
	/**
	 * Message keys for the four column headers; the index of each key is the column number that
	 * the comparator sorts by and that the stored widths follow.
	 */
	private static final String[] COLUMNS = { "SWTSendDialog.column.user", "SWTSendDialog.column.computer", "SWTSendDialog.column.group", "SWTSendDialog.column.ip" };

	private final SWTMainWindow main;
	private final AppPreferences pref;
	private final MessengerFacade facade;
	private final MessageLogger messageLogger;
	/**
	 * Holds the current sort column and direction; sortBy changes them and copies them into the
	 * preferences.
	 */
	private final UniqueMemberComparator comparator = new UniqueMemberComparator();
	private final Actions actions = new Actions();
	private Shell shell;
	private Table table;
	private Label count;
	private Button sealedCheck;
	/** The members in table order. */
	private List rows = new ArrayList();
	/** The message window whose text is sent. */
	private SWTMessageWindow window;

	public SWTSendDialog(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger, EventBroker broker) {
		this.main = main;
		this.pref = pref;
		this.facade = facade;
		this.messageLogger = logger;
		comparator.setSortColumn(pref.getSendDialogSortColumn());
		// A stored order of 0 is read as ascending (1); any other stored value, such as the 1 or
		// -1 that sortBy writes, is used as it is.
		comparator.setSortDirection((pref.getSendDialogSortOrder() == 0) ? 1 : pref.getSendDialogSortOrder());
		comparator.setGroup(pref.getGroupName());
	}

	/**
	 * Opens the dialog for the text of the given message window.
	 */
	public void open(SWTMessageWindow window) {
		this.window = window;
		// created is true on the first open and after the shell has been disposed; a shell that is
		// only hidden is reused with its table and selection.
		boolean created = (shell == null || shell.isDisposed());
		if (created) {
			create();
		}
		refresh();
		shell.setVisible(true);
		// Only a newly built shell gets its saved bounds, so a reopened dialog stays where the
		// user last left it.
		if (created) {
			restoreBounds();
		}
		// Restores a minimized dialog, raises it and puts focus in the table, so the arrow keys
		// and Enter act on the member list at once.
		shell.setMinimized(false);
		shell.forceActive();
		table.setFocus();
	}

	private void create() {
		// The dialog is a child of the main window's shell.
		shell = new Shell(main.getShell(), SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(mm.get("SWTSendDialog.title"));
		shell.setImage(main.getImage("message.gif"));
		shell.setLayout(new GridLayout(1, false));
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				// Closing only hides the dialog, so its state is kept for the next message.
				e.doit = false;
				shell.setVisible(false);
			}
		});

		table = new Table(shell, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		int[] widths = pref.getSendDialogColumnWidths();
		for (int i = 0; i < COLUMNS.length; i++) {
			// A final copy of i lets each header's listener sort by its own column index.
			final int column = i;
			TableColumn tc = new TableColumn(table, SWT.LEFT);
			tc.setText(mm.get(COLUMNS[i]));
			// A missing or short width list falls back to 120 pixels: with stored widths {80, 90},
			// columns 2 and 3 get 120.
			tc.setWidth((widths != null && widths.length > i) ? widths[i] : 120);
			tc.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					sortBy(column);
				}
			});
		}
		// Default selection in the table sends just as the Send button does.
		table.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				actions.doSend(null);
			}
		});

		Composite bottom = new Composite(shell, SWT.NONE);
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Four columns: the stretching count label, then the sealed check box, Send and Cancel.
		bottom.setLayout(new GridLayout(4, false));
		count = new Label(bottom, SWT.NONE);
		count.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sealedCheck = new Button(bottom, SWT.CHECK);
		sealedCheck.setText(mm.get("SWTSendDialog.sealed"));
		Button send = new Button(bottom, SWT.PUSH);
		send.setText(mm.get("SWTSendDialog.send"));
		actions.registerAndAddListener(send, "doSend");
		Button cancel = new Button(bottom, SWT.PUSH);
		cancel.setText(mm.get("SWTSendDialog.cancel"));
		actions.registerAndAddListener(cancel, "doCancel");
		shell.setDefaultButton(send);
	}

	/**
	 * Runs once the shell is shown: GTK resets a size set before that on every other new shell.
	 */
	private void restoreBounds() {
		int x = pref.getSendDialogLeft();
		int y = pref.getSendDialogTop();
		shell.setSize(pref.getSendDialogWidth(), pref.getSendDialogHeight());
		// IMPOSSIBLE in either coordinate means no location was saved, and then the dialog is
		// centered; the size is restored in either case.
		if (pref.getSaveSendDialogLocation() && x != AppPreferences.IMPOSSIBLE && y != AppPreferences.IMPOSSIBLE) {
			shell.setLocation(x, y);
		}
		else {
			SWTUtils.moveToCenter(shell);
		}
	}

	/**
	 * Clicking the sort column again reverses the order.
	 */
	private void sortBy(int column) {
		// Example: while sorted by column 1 ascending, clicking column 1 turns the direction to
		// -1, and clicking column 2 sorts by column 2 with direction 1.
		if (comparator.getSortColumn() == column) {
			comparator.setSortDirection(-comparator.getSortDirection());
		}
		else {
			comparator.setSortColumn(column);
			comparator.setSortDirection(1);
		}
		pref.setSendDialogSortColumn(comparator.getSortColumn());
		pref.setSendDialogSortOrder(comparator.getSortDirection());
		refresh();
	}

	/**
	 * Fills the table again from the members, keeping the chosen ones chosen.
	 */
	public void refresh() {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		// The selection is remembered by member identifier, not by row index, because the rebuilt
		// list may be ordered differently or gain or lose rows; this must happen before rows is
		// replaced, since the indices refer to the old rows.
		Set chosen = new HashSet();
		int[] selected = table.getSelectionIndices();
		for (int i = 0; i < selected.length; i++) {
			chosen.add(((UniqueMember) rows.get(selected[i])).getIdentifier());
		}
		rows = main.members.getUniqueMembers();
		Collections.sort(rows, comparator);
		// removeAll also clears the selection, so the loop below selects the remembered members
		// again as it adds their rows.
		table.removeAll();
		for (int i = 0; i < rows.size(); i++) {
			UniqueMember u = (UniqueMember) rows.get(i);
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(u.getRowStrings());
			// An absent member's row is grey.
			if (u.getStatus() == UniqueMember.ABSENCE || u.getStatus() == UniqueMember.ABSENCE_FILE) {
				item.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			}
			if (chosen.contains(u.getIdentifier())) {
				table.select(i);
			}
		}
		// The count shows the number of rows just added.
		count.setText(mm.get("SWTSendDialog.count", new Object[] { new Integer(rows.size()) }));
	}

	/**
	 * The members are forgotten until they announce themselves again.
	 */
	public void reset() {
		main.members.clear();
		refresh();
	}

	public void saveWindowStatus() {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		// Location and size are saved only when their preference flags are set; the column widths
		// are saved every time.
		Rectangle r = shell.getBounds();
		if (pref.getSaveSendDialogLocation()) {
			pref.setSendDialogLeft(r.x);
			pref.setSendDialogTop(r.y);
		}
		if (pref.getSaveSendDialogSize()) {
			pref.setSendDialogWidth(r.width);
			pref.setSendDialogHeight(r.height);
		}
		// Joins the widths with commas and no trailing comma, such as 120,90,120,100 for four
		// columns.
		StringBuffer sb = new StringBuffer();
		TableColumn[] columns = table.getColumns();
		for (int i = 0; i < columns.length; i++) {
			sb.append(columns[i].getWidth());
			if (i + 1 < columns.length) {
				sb.append(',');
			}
		}
		pref.setSendDialogColumnWidths(sb.toString());
	}

	/**
	 * Resumed and NetworkChanged: announce this user again, so the peers answer.
	 */
	public void listen(String eventName, Object event) {
		// eventName and event are not examined, so every notice delivered here leads to one
		// register.
		facade.sendRegister();
	}

	/**
	 * The chosen members as destinations, each through the messenger its UniqueMember resolves.
	 */
	private List getChosenDestinations() {
		List destinations = new ArrayList();
		int[] selected = table.getSelectionIndices();
		for (int i = 0; i < selected.length; i++) {
			UniqueMember u = (UniqueMember) rows.get(selected[i]);
			// The launch id comes from the member's own resolveMessenger, and the Member is then
			// looked up under it; when no Member is found, that row is skipped, so the list can be
			// shorter than the selection or empty.
			String launchId = u.resolveMessenger(false, null, "");
			Member m = main.members.getMember(u, launchId);
			if (m != null) {
				destinations.add(new Destination(launchId, m.osUserName, m.computerName, m.userName, m.getIpAddress(), m.getPort(), false));
			}
		}
		return destinations;
	}

	/**
	 * Sends the window's text to the destinations, logs the sent message and saves it when the
	 * preferences say so. The window closes when every destination was reached.
	 *
	 * @return true when every destination was reached
	 */
	boolean send(SWTMessageWindow window, List destinations, boolean sealed) {
		Shell parent = window.getShell();
		window.synchMessage();
		String text = window.getMessage().message;
		// Text of only whitespace counts as empty; in that case nothing is sent, logged or saved,
		// and returning false leaves the window open.
		if (pref.getNeverSendEmptyMessage() && text.trim().length() == 0) {
			SWTUtils.showWarning(parent, mm.get("SWTSendDialog.emptyMessage"));
			return false;
		}
		final Message msg = new Message();
		msg.userName = pref.getUserName();
		msg.osUserName = pref.getRuntime().getLoginName();
		msg.computerName = String.valueOf(InetAddressUtils.getHostName());
		msg.message = text;
		msg.initialOpened();
		msg.sealed = sealed;
		msg.sent = true;
		msg.setCurrentTime();
		// Each destination is copied into the message as a new Destination with false as its last
		// argument, so the message does not share the caller's objects.
		for (Iterator it = destinations.iterator(); it.hasNext();) {
			Destination d = (Destination) it.next();
			msg.destinations.add(new Destination(d.getLaunchId(), d.getLoginName(), d.getComputerName(), d.getUserName(), d.getIpAddress(), d.getPort(), false));
		}
		// A one-element array carries facade.send's result out of the anonymous Runnable;
		// showWhile runs it on this thread with a busy cursor.
		final boolean[] all = new boolean[1];
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				all[0] = facade.send(msg);
			}
		});
		// The message is logged, and saved when the preferences say so, whether or not every
		// destination was reached.
		messageLogger.log(msg);
		if (pref.getSaveSentMessage()) {
			main.savedMessageWindow.addSaved(msg);
		}
		if (!all[0]) {
			// Each destination whose getResult is false adds a new line of the form "user name (IP
			// address)" to the error text.
			StringBuffer failed = new StringBuffer();
			for (Iterator it = msg.destinations.iterator(); it.hasNext();) {
				Destination d = (Destination) it.next();
				if (!d.getResult()) {
					failed.append('\n').append(d.getUserName()).append(" (").append(d.getIpAddress()).append(')');
				}
			}
			SWTUtils.showError(parent, mm.get("SWTSendDialog.failed", new Object[] { failed.toString() }));
			return false;
		}
		// The message window is closed only when every destination was reached.
		window.close();
		return true;
	}

	public class Actions extends ListenerDelegate {
		protected void handleException(Exception e) {
			// Shows the exception's text in an error box over the send dialog.
			SWTUtils.showError(shell, String.valueOf(e));
		}

		public void doSend(SelectionEvent e) {
			// With no target window, or one whose shell is disposed, there is nothing to send, so
			// the dialog only hides.
			if (window == null || window.getShell().isDisposed()) {
				shell.setVisible(false);
				return;
			}
			List destinations = getChosenDestinations();
			if (destinations.isEmpty()) {
				SWTUtils.showWarning(shell, mm.get("SWTSendDialog.noMember"));
				return;
			}
			// The dialog hides during the send and comes back on failure with its selection intact
			// for a retry; the sealed box is cleared only after a success.
			shell.setVisible(false);
			if (!send(window, destinations, sealedCheck.getSelection())) {
				shell.setVisible(true);
			}
			else {
				sealedCheck.setSelection(false);
			}
		}

		public void doCancel(SelectionEvent e) {
			shell.setVisible(false);
		}
	}
}
