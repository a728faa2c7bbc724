/*
 * Shows one message in its own shell. All three static factories pass through the private
 * constructor into create(), which picks the shell style, then builds the header, the text, a menu
 * bar with buttons or a sticky's pop-up, and the bounds. The Message object is shared state: the
 * window sets its opened flag and alpha, and synchMessage copies the draft text and bounds back
 * into it. A received, hidden message opens in a sealed view; doOpen may ask for a password
 * through askPassword, and openSealed then reveals the text. Windows register with the main
 * window's manager on creation and unregister when disposed.
 */
package obbebex.swt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.swt.widgets.SWTWindowTransition;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Password;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.Destination;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;

/**
 * A window showing one message: a new one being written, a received one, or one from the
 * storage. A sticky is the same window without trim, moved by dragging its top strip.
 */
public class SWTMessageWindow implements TransparencySetter {
	private static final Logger logger = Logger.getLogger(SWTMessageWindow.class);
	private static final MessageMap mm = MessageMap.getMessageMap();
	/**
	 * Padding and spacing passed to the top-left locator when a message has no stored size.
	 */
	private static final int PADDING = 10;
	private static final int SPACING = 10;
	/**
	 * RGB colour of new stickies; each sticky gets a clone, so changing a message's colour leaves
	 * the constant alone.
	 */
	private static final int[] STICKY_BACKGROUND = { 255, 255, 160 };

	private final SWTMainWindow main;
	private final AppPreferences pref;
	private final MessengerFacade facade;
	private final MessageLogger messageLogger;
	private final Message message;
	private final Actions actions = new Actions();
	private Shell shell;
	private Text text;
	private Button openButton;
	private Button quoteCheck;
	private Font font;

	/**
	 * A true independent makes a top-level shell whatever the preference says; false leaves the
	 * choice to the preference.
	 */
	private SWTMessageWindow(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger messageLogger, Message message, boolean independent) {
		this.main = main;
		this.pref = pref;
		this.facade = facade;
		this.messageLogger = messageLogger;
		this.message = message;
		create(independent || pref.getUseIndependentMessageWindow());
	}

	private static Message newDraft() {
		Message m = new Message();
		m.draft = true;
		m.initialOpened();
		m.setCurrentTime();
		return m;
	}

	/**
	 * Opens a window for a new message; with replyTo it is addressed to that message's sender,
	 * and with quote it starts with that message quoted, unless its text is still hidden.
	 */
	public static SWTMessageWindow openNewMessageWindow(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger, Message replyTo, boolean independent, boolean quote) {
		Message m = newDraft();
		if (replyTo != null) {
			// A reply is addressed from the received message's sender fields, with the last
			// argument passed as false.
			m.destinations.add(new Destination(replyTo.launchId, replyTo.osUserName, replyTo.computerName, replyTo.userName, replyTo.ipAddress, replyTo.port, false));
			// Quoting is skipped for a hidden message, so a reply cannot show text the sealed view
			// keeps hidden.
			if (quote && !isHidden(replyTo, pref)) {
				m.message = Tool.getQuotedText(replyTo.message, pref.getQuoteString(), true);
			}
		}
		return new SWTMessageWindow(main, pref, facade, logger, m, independent);
	}

	public static SWTMessageWindow openNewStickiesSet(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger) {
		Message m = newDraft();
		m.sticky = true;
		m.background = STICKY_BACKGROUND.clone();
		return new SWTMessageWindow(main, pref, facade, logger, m, false);
	}

	/**
	 * Opens a received or stored message, or a window left on the desktop at the last quit.
	 */
	public static SWTMessageWindow openMessage(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger, Message message, boolean independent) {
		message.desktop = false;
		return new SWTMessageWindow(main, pref, facade, logger, message, independent);
	}

	private boolean isReceived() {
		return !message.draft && !message.sent;
	}

	/**
	 * A message not yet opened keeps its text hidden when its sender sealed it, or when the
	 * privacy protection asks for it.
	 */
	public static boolean isHidden(Message m, AppPreferences pref) {
		// With opened false, sealed false and an empty privacy level, the text shows; any
		// non-empty level hides every unopened message.
		return !m.opened && (m.sealed || pref.getPrivacyProtectionLevel().length() != 0);
	}

	/**
	 * A received message stays sealed until it is opened, while its text is hidden.
	 */
	private boolean isSealedView() {
		// Only received messages get the sealed view; a draft or a sent message is always shown.
		return isReceived() && isHidden(message, pref);
	}

	private void create(boolean independent) {
		Display display = Display.getDefault();
		// A sticky has no trim, stays on top and can be resized; the keep-on-top preference adds
		// ON_TOP to any window.
		int style = message.sticky ? (SWT.NO_TRIM | SWT.ON_TOP | SWT.RESIZE) : SWT.SHELL_TRIM;
		if (pref.getKeepOnTop()) {
			style |= SWT.ON_TOP;
		}
		// An independent shell belongs to the display; any other is a child of the main shell.
		shell = independent ? new Shell(display, style) : new Shell(main.getShell(), style);
		shell.setImage(main.getImage(message.sticky ? "stickies16.gif" : "message.gif"));
		shell.setText(mm.get("SWTMessageWindow.title", new Object[] { getPeople() }));
		GridLayout layout = new GridLayout(1, false);
		if (message.sticky) {
			layout.marginWidth = layout.marginHeight = 2;
		}
		shell.setLayout(layout);
		// The message's background RGB colours the shell, the header and the text alike.
		Color background = new Color(display, message.background[0], message.background[1], message.background[2]);
		shell.setBackground(background);

		Label header = new Label(shell, SWT.WRAP);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		header.setBackground(background);
		header.setText(getHeader());
		// With no title bar, dragging the header or the shell body moves a sticky.
		if (message.sticky) {
			SWTWindowDragMoveAction drag = new SWTWindowDragMoveAction();
			header.addMouseListener(drag);
			header.addMouseMoveListener(drag);
			shell.addMouseListener(drag);
			shell.addMouseMoveListener(drag);
		}

		// Only drafts are editable.
		text = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | (message.draft ? 0 : SWT.READ_ONLY));
		// At least a pixel high: SWT hides a control of no height, and the text would lose its
		// focus when a new window is laid out at just its menu bar's size right after it opens.
		GridData textData = new GridData(GridData.FILL_BOTH);
		textData.minimumHeight = 1;
		text.setLayoutData(textData);
		text.setForeground(new Color(display, message.foreground[0], message.foreground[1], message.foreground[2]));
		text.setBackground(background);
		// A custom font is used only when enabled and named; the dispose listener releases it.
		if (pref.useCustomFontInSimpleMessage() && pref.getFontNameInSimpleMessage().length() != 0) {
			FontData fd = new FontData(pref.getFontNameInSimpleMessage(), pref.getFontSizeInSimpleMessage(), pref.getFontStyleInSimpleMessage());
			font = new Font(display, fd);
			text.setFont(font);
		}
		text.addListener(SWT.KeyDown, main.getWindowSwitcher());

		// A sticky gets the global shortcuts and a pop-up menu on its text and header instead of a
		// menu bar and buttons, so its openButton and quoteCheck stay null.
		if (message.sticky) {
			text.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
			Menu popup = new Menu(shell, SWT.POP_UP);
			createMessageMenu(popup, false);
			text.setMenu(popup);
			header.setMenu(popup);
		}
		else {
			Menu bar = SWTMenuUtils.addMenuBar(shell);
			createMessageMenu(SWTMenuUtils.addCascade(bar, mm.get("SWTMessageWindow.menu.message")), true);
			main.createMenuWindow(bar, true, false, false);
			createButtons();
		}

		// In the sealed view the text is neither set nor shown; any other view marks the message
		// opened as soon as it is displayed.
		if (isSealedView()) {
			text.setVisible(false);
		}
		else {
			message.opened = true;
			text.setText(message.message);
			if (message.draft && pref.getMoveCursorToLast()) {
				text.setSelection(text.getCharCount());
			}
		}

		if (pref.getCancelTransParencyOnFocus()) {
			shell.addShellListener(main.getTransparencyCanceller());
		}
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				main.getSWTMessageWindowManager().remove(SWTMessageWindow.this);
				if (font != null) {
					font.dispose();
				}
			}
		});

		// Bounds are computed and the window is registered before the shell opens.
		Rectangle bounds = getInitialBounds();
		shell.setAlpha(message.alpha);
		main.getSWTMessageWindowManager().add(this);
		// The bounds are set once the shell is open: GTK resets a size set before that on every
		// other new shell.
		shell.open();
		if (message.sticky) {
			// The sticky slides in from just above its place while it becomes opaque.
			shell.setBounds(bounds.x, bounds.y - bounds.height / 4, bounds.width, bounds.height);
			new SWTWindowTransition(shell, bounds.x, bounds.y, 300, message.alpha).run();
		}
		else {
			shell.setBounds(bounds);
		}
		(isSealedView() ? (org.eclipse.swt.widgets.Control) openButton : text).setFocus();
	}

	/**
	 * The bounds kept with the message, or a free place at the top left of the pointed monitor.
	 */
	private Rectangle getInitialBounds() {
		// Stored bounds are used only when both width and height are positive.
		if (message.width > 0 && message.height > 0) {
			return new Rectangle(message.x, message.y, message.width, message.height);
		}
		Rectangle r = new SWTTopLeftWindowLocator().getLocation(pref.getMessageWidth(), pref.getMessageHeight(), PADDING, SPACING);
		// With no free place found, the window is centered in the pointed monitor's client area;
		// for an area of 0,0,1920,1080 and a size of 400x300, that gives x 760 and y 390.
		if (r == null) {
			Rectangle area = SWTUtils.getPointedMonitorClient(Display.getDefault());
			r = new Rectangle(area.x + (area.width - pref.getMessageWidth()) / 2, area.y + (area.height - pref.getMessageHeight()) / 2,
					pref.getMessageWidth(), pref.getMessageHeight());
		}
		return r;
	}

	/**
	 * Items depend on the message state. useKey goes to every item: the menu bar passes true and
	 * the sticky pop-up false.
	 */
	private void createMessageMenu(Menu menu, boolean useKey) {
		if (message.draft) {
			SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.send"), "Ctrl+Enter", SWT.MOD1 + SWT.CR, null, actions, "doSend", useKey);
		}
		if (isReceived()) {
			SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.reply"), "Ctrl+R", SWT.MOD1 + 'R', null, actions, "doReply", useKey);
			SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.replyQuote"), "Ctrl+Shift+R", SWT.MOD1 + SWT.MOD2 + 'R', null, actions, "doReplyQuote", useKey);
			SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.save"), "Ctrl+S", SWT.MOD1 + 'S', main.getImage("messagebox.gif"), actions, "doSave", useKey);
		}
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.transparency"), "", 0, null, actions, "doTransparency", useKey);
		main.createMenuFileMessage(menu, useKey, true, true);
		SWTMenuUtils.addSeparator(menu);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.close"), "Ctrl+W", SWT.MOD1 + 'W', null, actions, "doClose", useKey);
	}

	private void createButtons() {
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		// Four columns fit the largest set: a sealed received message has Open, Quote, Reply and
		// Close. A draft has Send and Close, and a sent message only Close.
		buttons.setLayout(new GridLayout(4, false));
		if (isSealedView()) {
			openButton = new Button(buttons, SWT.PUSH);
			openButton.setText(mm.get("SWTMessageWindow.open"));
			actions.registerAndAddListener(openButton, "doOpen");
		}
		if (message.draft) {
			Button send = new Button(buttons, SWT.PUSH);
			send.setText(mm.get("SWTMessageWindow.send"));
			actions.registerAndAddListener(send, "doSend");
		}
		if (isReceived()) {
			quoteCheck = new Button(buttons, SWT.CHECK);
			quoteCheck.setText(mm.get("SWTMessageWindow.quote"));
			quoteCheck.setSelection(true);
			Button reply = new Button(buttons, SWT.PUSH);
			reply.setText(mm.get("SWTMessageWindow.reply"));
			actions.registerAndAddListener(reply, "doReplyButton");
			// Enter replies.
			shell.setDefaultButton(reply);
		}
		Button close = new Button(buttons, SWT.PUSH);
		close.setText(mm.get("SWTMessageWindow.close"));
		actions.registerAndAddListener(close, "doClose");
	}

	/**
	 * The sender of a received message, or the destinations of a sent one.
	 */
	private String getPeople() {
		if (isReceived()) {
			return message.userName;
		}
		// Destinations are joined with ", ", as in "A, B"; none gives the new-message label.
		StringBuffer sb = new StringBuffer();
		for (Iterator it = message.destinations.iterator(); it.hasNext();) {
			sb.append(((Destination) it.next()).getUserName());
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		return (sb.length() == 0) ? mm.get("SWTMessageWindow.newMessage") : sb.toString();
	}

	private String getHeader() {
		String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(message.time));
		if (isReceived()) {
			return mm.get("SWTMessageWindow.from", new Object[] { message.userName, message.computerName, message.ipAddress, time });
		}
		// A message with no destinations gets the label without a time.
		if (message.destinations.isEmpty()) {
			return mm.get("SWTMessageWindow.newMessage");
		}
		return mm.get("SWTMessageWindow.to", new Object[] { getPeople(), time });
	}

	public Shell getShell() {
		return shell;
	}

	public Message getMessage() {
		return message;
	}

	/**
	 * Copies the window's text and bounds into its message.
	 */
	public void synchMessage() {
		// A disposed shell leaves the message as it was.
		if (shell.isDisposed()) {
			return;
		}
		// Only drafts are editable, so only their text is copied back.
		if (message.draft) {
			message.message = text.getText();
		}
		Rectangle b = shell.getBounds();
		message.x = b.x;
		message.y = b.y;
		message.width = b.width;
		message.height = b.height;
	}

	public void setAlpha(int alpha) {
		// Kept in the message, so the alpha stays with it.
		message.alpha = alpha;
		shell.setAlpha(alpha);
	}

	public void activate() {
		shell.setMinimized(false);
		shell.setVisible(true);
		shell.forceActive();
	}

	public void close() {
		shell.dispose();
	}

	/**
	 * @return the open password when the privacy protection asks for one and one is set, else null
	 */
	private Password getOpenPassword() {
		if (!AppPreferences.PRIVACY_PROTECTION_PASSWORD.equals(pref.getPrivacyProtectionLevel())) {
			return null;
		}
		Password stored = new Password();
		stored.setStoredPassword(pref.getOpenPassword());
		return stored.isEmptyPassword() ? null : stored;
	}

	/**
	 * Shows a sealed message, after the open password when the privacy protection asks for one,
	 * and tells its sender that it was opened.
	 *
	 * @return true when the message is open
	 */
	boolean openSealed(String typedPassword) {
		Password stored = getOpenPassword();
		try {
			// With no stored password, any typed value passes, null included; otherwise a null or
			// non-matching value fails.
			if (stored != null && (typedPassword == null || !stored.equals(typedPassword))) {
				return false;
			}
		}
		catch (java.security.NoSuchAlgorithmException e) {
			// If the password comparison throws NoSuchAlgorithmException, the message stays
			// sealed.
			return false;
		}
		message.opened = true;
		text.setText(message.message);
		text.setVisible(true);
		if (openButton != null) {
			// The Open button is removed and the layout redone, so the remaining buttons close up.
			openButton.dispose();
			shell.layout(true, true);
		}
		// The open notice goes only when the sender sealed the message; hiding by privacy
		// protection alone sends none.
		if (message.sealed) {
			facade.sendOpenNotice(message);
		}
		return true;
	}

	/**
	 * Asks the open password in a small modal dialog.
	 *
	 * @return the typed password, or null when cancelled
	 */
	private String askPassword() {
		final Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText(mm.get("SWTMessageWindow.password.title"));
		dialog.setLayout(new GridLayout(2, false));
		Label label = new Label(dialog, SWT.NONE);
		label.setText(mm.get("SWTMessageWindow.password.message"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		final Text input = new Text(dialog, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		input.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// A one-element array lets the OK listener hand back the typed text; it stays null on
		// Cancel or when the dialog is closed, and an empty field gives an empty string.
		final String[] result = new String[1];
		Button ok = new Button(dialog, SWT.PUSH);
		ok.setText(mm.get("SWTMessageWindow.password.ok"));
		ok.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener() {
			public void handleEvent(org.eclipse.swt.widgets.Event e) {
				result[0] = input.getText();
				dialog.dispose();
			}
		});
		Button cancel = new Button(dialog, SWT.PUSH);
		cancel.setText(mm.get("SWTMessageWindow.password.cancel"));
		cancel.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener() {
			public void handleEvent(org.eclipse.swt.widgets.Event e) {
				dialog.dispose();
			}
		});
		dialog.setDefaultButton(ok);
		dialog.pack();
		SWTUtils.moveToCenter(dialog);
		dialog.open();
		Display display = dialog.getDisplay();
		// A nested event loop blocks this call until the dialog is disposed.
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result[0];
	}

	public class Actions extends ListenerDelegate {
		protected void handleException(Exception e) {
			logger.error("Message window action failed.", e);
			SWTUtils.showError(shell, String.valueOf(e));
		}

		/**
		 * A message addressed already (a reply) goes to its destinations; any other opens the send
		 * dialog to choose them.
		 */
		public void doSend(SelectionEvent e) {
			if (message.destinations.isEmpty()) {
				main.sendDialog.open(SWTMessageWindow.this);
				return;
			}
			// The send gets its own copy of the destination list.
			List destinations = new ArrayList(message.destinations);
			main.sendDialog.send(SWTMessageWindow.this, destinations, false);
		}

		public void doReply(SelectionEvent e) {
			openNewMessageWindow(main, pref, facade, messageLogger, message, false, false);
		}

		public void doReplyQuote(SelectionEvent e) {
			openNewMessageWindow(main, pref, facade, messageLogger, message, false, true);
		}

		public void doReplyButton(SelectionEvent e) {
			// The Reply button quotes only while Quote is checked, and Quote starts checked.
			openNewMessageWindow(main, pref, facade, messageLogger, message, false, quoteCheck.getSelection());
		}

		public void doSave(SelectionEvent e) {
			// The message itself, not a copy, is saved, and a message already stored is skipped.
			main.savedMessageWindow.addSaved(message);
		}

		public void doTransparency(SelectionEvent e) {
			new SWTTransparencySettingDialog(shell, SWTMessageWindow.this, message.alpha);
		}

		public void doOpen(SelectionEvent e) {
			String typed = null;
			// A password is asked only when one is required. Cancelling leaves the message sealed
			// and shows no error.
			if (getOpenPassword() != null) {
				typed = askPassword();
				if (typed == null) {
					return;
				}
			}
			// A wrong password shows an error and leaves the sealed view in place.
			if (!openSealed(typed)) {
				SWTUtils.showError(shell, mm.get("SWTMessageWindow.password.wrong"));
			}
		}

		public void doClose(SelectionEvent e) {
			close();
		}
	}
}
