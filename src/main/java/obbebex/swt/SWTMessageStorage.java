/*
 * Holds three message lists in memory: pending, saved and desktop. The constructor fills them from
 * storage.xml through read(), then empties the desktop list and reopens its messages as windows on
 * a later UI turn. Received messages go in with addPending and leave with takePending. Saved
 * messages feed the storage window's table, and addDesktop collects windows to restore. write()
 * puts all three lists into a temporary file and swaps it in. The storage window is built on the
 * first show, and closing it only hides it, so later shows reuse the same shell and table.
 */
package obbebex.swt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import obbebex.AppPreferences;
import obbebex.EventBroker;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessageStorageIOException;
import obbebex.MessengerFacade;

/**
 * The message storage: the messages received but not yet displayed (pending), the messages the
 * user saved, and the message windows left open at the last quit. All three are kept in one XML
 * file in the preference folder, read at construction and written at quit. The storage window
 * lists the saved messages; opening one shows it in a message window.
 */
public class SWTMessageStorage {
	private static final Logger logger = Logger.getLogger(SWTMessageStorage.class);
	private static final MessageMap mm = MessageMap.getMessageMap();
	/**
	 * Lives in the preference base path; the three names below are both the XML element names and
	 * the keys read() sorts children by.
	 */
	private static final String FILENAME = "storage.xml";
	private static final String PENDING = "pending";
	private static final String SAVED = "saved";
	private static final String DESKTOP = "desktop";

	private final SWTMainWindow main;
	private final AppPreferences pref;
	private final MessengerFacade facade;
	private final MessageLogger messageLogger;
	private final File file;
	private final List pending = new ArrayList();
	private final List saved = new ArrayList();
	private final List desktop = new ArrayList();
	/**
	 * Null until the first show, which creates both.
	 */
	private Shell shell;
	private Table table;

	public SWTMessageStorage(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger, EventBroker broker) {
		this.main = main;
		this.pref = pref;
		this.facade = facade;
		this.messageLogger = logger;
		this.file = new File(pref.getBasePath(), FILENAME);
		read();
		// The restored messages are copied out and the list emptied, so desktop then holds only
		// what addDesktop adds from now on.
		final List windows = new ArrayList(desktop);
		desktop.clear();
		// The windows of the last run open once the main window has finished opening.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				for (Iterator it = windows.iterator(); it.hasNext();) {
					// Passes independent as false, and the window constructor ORs it with the
					// preference; openMessage also clears each message's desktop flag.
					SWTMessageWindow.openMessage(SWTMessageStorage.this.main, SWTMessageStorage.this.pref, SWTMessageStorage.this.facade, messageLogger, (Message) it.next(), false);
				}
				// The storage window comes back if the preference records it as shown, and it is
				// not activated.
				if (SWTMessageStorage.this.pref.getStorageWindowShown()) {
					show(false);
				}
			}
		});
	}

	/**
	 * A file that cannot be read is kept aside as storage.xml.bak, so the next write does not
	 * overwrite what it held.
	 */
	private void read() {
		// With no file, as on the first start, all three lists stay empty.
		if (!file.isFile()) {
			return;
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element)) {
					continue;
				}
				// A child named pending, saved or desktop selects its list; any other name gives
				// null, and the inner loop's condition then skips its children.
				List target = n.getNodeName().equals(PENDING) ? pending : n.getNodeName().equals(SAVED) ? saved : n.getNodeName().equals(DESKTOP) ? desktop : null;
				for (Node m = n.getFirstChild(); target != null && m != null; m = m.getNextSibling()) {
					if (m instanceof Element) {
						target.add(Message.readXml((Element) m));
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("Could not read the message storage: " + file, e);
			pending.clear();
			saved.clear();
			desktop.clear();
			file.renameTo(new File(file.getPath() + ".bak"));
		}
	}

	public int getPendingCount() {
		return pending.size();
	}

	public void addPending(Message message) {
		// Kept in arrival order.
		pending.add(message);
	}

	/**
	 * @return the pending messages, which are pending no more
	 */
	public List takePending() {
		// The caller gets its own list, unaffected by later addPending calls.
		List list = new ArrayList(pending);
		pending.clear();
		return list;
	}

	public void addSaved(Message message) {
		// Duplicates by Message.equals are ignored, and the table is refilled only when something
		// was added.
		if (!saved.contains(message)) {
			saved.add(message);
			fillTable();
		}
	}

	public void addDesktop(Message message) {
		desktop.add(message);
	}

	/**
	 * The whole storage goes to storage.xml.tmp first and is moved over storage.xml only after a
	 * complete write. If writing fails, the old file is left as it was.
	 */
	public void write() throws MessageStorageIOException {
		File tmp = new File(file.getPath() + ".tmp");
		Writer w = null;
		try {
			w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			Tool.writeStartElement(w, "storage");
			writeList(w, PENDING, pending);
			writeList(w, SAVED, saved);
			writeList(w, DESKTOP, desktop);
			Tool.writeEndElement(w, "storage");
			// Closing before the rename completes the file. Setting w to null tells finally that
			// it is already closed.
			w.close();
			w = null;
			// The old file is deleted first when it exists, and then the tmp file is renamed; if
			// either step fails, an IOException is thrown.
			if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
				throw new IOException("Could not replace " + file);
			}
		}
		catch (IOException e) {
			// Every IOException, including an unsupported encoding, reaches callers as a
			// MessageStorageIOException that keeps the cause.
			throw new MessageStorageIOException(e.getMessage(), e);
		}
		finally {
			// Runs only when an exception came before the normal close; a close error here is
			// logged so the first exception still propagates.
			if (w != null) {
				try {
					w.close();
				}
				catch (IOException e) {
					logger.error("Could not close " + tmp, e);
				}
			}
		}
	}

	/**
	 * Each message is preceded by a newline, and the end element is followed by one; an empty list
	 * writes only its start and end elements.
	 */
	private static void writeList(Writer w, String name, List messages) throws IOException {
		Tool.writeStartElement(w, name);
		for (Iterator it = messages.iterator(); it.hasNext();) {
			w.write('\n');
			((Message) it.next()).writeXml(w);
		}
		Tool.writeEndElement(w, name);
		w.write('\n');
	}

	public void show(boolean activate) {
		// An existing shell is reused, and the table is refilled on every show.
		boolean created = (shell == null || shell.isDisposed());
		if (created) {
			create();
		}
		fillTable();
		shell.setVisible(true);
		if (created) {
			// Bounds are restored only for a shell just created, after it is visible.
			restoreBounds();
		}
		shell.setMinimized(false);
		if (activate) {
			shell.forceActive();
		}
	}

	public void setVisible(boolean visible) {
		if (shell != null && !shell.isDisposed()) {
			shell.setVisible(visible);
		}
	}

	public void saveWindowStatus() {
		// Shown is true only for an existing, undisposed, visible shell; when there is none, the
		// stored bounds stay unchanged.
		boolean shown = shell != null && !shell.isDisposed() && shell.isVisible();
		pref.setStorageWindowShown(shown);
		if (shell != null && !shell.isDisposed()) {
			Rectangle r = shell.getBounds();
			pref.setStorageWindowLeft(r.x);
			pref.setStorageWindowTop(r.y);
			pref.setStorageWindowWidth(r.width);
			pref.setStorageWindowHeight(r.height);
		}
	}

	private void create() {
		Actions actions = new Actions();
		shell = new Shell(main.getShell(), SWT.SHELL_TRIM);
		shell.setText(mm.get("SWTMessageStorage.title"));
		shell.setImage(main.getImage("messagebox.gif"));
		shell.setLayout(new GridLayout(1, false));
		// Closing is vetoed and the shell hidden instead, so the shell and table survive for the
		// next show.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				e.doit = false;
				shell.setVisible(false);
			}
		});
		// Multiple selection lets Open and Delete act on several rows at once.
		table = new Table(shell, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		String[] columns = { "SWTMessageStorage.column.time", "SWTMessageStorage.column.sender", "SWTMessageStorage.column.text" };
		int[] widths = { 140, 120, 260 };
		for (int i = 0; i < columns.length; i++) {
			TableColumn tc = new TableColumn(table, SWT.LEFT);
			tc.setText(mm.get(columns[i]));
			tc.setWidth(widths[i]);
		}
		// A default selection, such as a double-click or Enter, opens the selected rows just as
		// the Open button does.
		table.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				openSelected();
			}
		});
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		buttons.setLayout(new GridLayout(2, true));
		Button open = new Button(buttons, SWT.PUSH);
		open.setText(mm.get("SWTMessageStorage.open"));
		actions.registerAndAddListener(open, "doOpen");
		Button delete = new Button(buttons, SWT.PUSH);
		delete.setText(mm.get("SWTMessageStorage.delete"));
		actions.registerAndAddListener(delete, "doDelete");
	}

	/**
	 * Runs once the shell is shown: GTK resets a size set before that on every other new shell.
	 */
	private void restoreBounds() {
		int x = pref.getStorageWindowLeft();
		int y = pref.getStorageWindowTop();
		shell.setSize(pref.getStorageWindowWidth(), pref.getStorageWindowHeight());
		// IMPOSSIBLE in either coordinate means no stored position, and the window is centered
		// instead; the size always comes from the preferences.
		if (x != AppPreferences.IMPOSSIBLE && y != AppPreferences.IMPOSSIBLE) {
			shell.setLocation(x, y);
		}
		else {
			SWTUtils.moveToCenter(shell);
		}
	}

	/**
	 * One row a saved message: time, sender (or destination, for a sent one) and first line. A
	 * message not yet opened shows no text when its window hides it, as the desktop search does.
	 */
	private void fillTable() {
		// Before the first show there is no table, so calls from addSaved change only the list.
		if (table == null || table.isDisposed()) {
			return;
		}
		table.removeAll();
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		// Rows follow saved's order, so row i is saved.get(i); openSelected and doDelete rely on
		// this.
		for (Iterator it = saved.iterator(); it.hasNext();) {
			Message m = (Message) it.next();
			String who = m.userName;
			// A sent message to two destinations shows only the first, such as "> name".
			if (m.sent && !m.destinations.isEmpty()) {
				who = "> " + ((obbebex.Destination) m.destinations.get(0)).getUserName();
			}
			// A hidden message shows an empty text column; otherwise the first line is shown with
			// 80 passed as the limit.
			String text = SWTMessageWindow.isHidden(m, pref) ? "" : Tool.getFirstLine(m.message, 80);
			new TableItem(table, SWT.NONE).setText(new String[] { format.format(new Date(m.time)), who, text });
		}
	}

	/**
	 * Each window opens on a copy of its message, so it keeps its own state and bounds apart from
	 * the stored message and from any window already showing it.
	 */
	private void openSelected() {
		// An empty selection opens nothing.
		int[] selected = table.getSelectionIndices();
		for (int i = 0; i < selected.length; i++) {
			SWTMessageWindow.openMessage(main, pref, facade, messageLogger, ((Message) saved.get(selected[i])).copy(), false);
		}
	}

	public class Actions extends ListenerDelegate {
		protected void handleException(Exception e) {
			SWTUtils.showError(shell, String.valueOf(e));
		}

		public void doOpen(SelectionEvent e) {
			openSelected();
		}

		public void doDelete(SelectionEvent e) {
			// The selected messages are collected first and removed together, because removing by
			// index one at a time would shift later rows. With rows 1 and 3 selected, removing row
			// 1 first would move old row 3 to index 2.
			int[] selected = table.getSelectionIndices();
			List remove = new ArrayList();
			for (int i = 0; i < selected.length; i++) {
				remove.add(saved.get(selected[i]));
			}
			saved.removeAll(remove);
			fillTable();
		}
	}
}
