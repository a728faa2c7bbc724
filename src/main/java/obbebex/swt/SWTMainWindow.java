/*
 * Builds and runs the SWT main window of the messenger application. main() checks the environment,
 * initializes preferences and registers a shutdown hook, then runs the first-start wizard. open()
 * creates the display, shell, menus, tray, dialogs and broker listeners, starts the messengers,
 * and main then runs the SWT event loop until the shell is disposed. Menu bar and tray items call
 * methods of the inner Actions class, and many features are reached by posting named events to the
 * event broker. Closing the shell either only minimizes it or, when explicitlyQuit is set, runs
 * shutdown(), which stops the messengers and saves configurations, window positions, desktop
 * messages, message storage and preferences.
 */
package obbebex.swt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.CocoaUIEnhancer;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTMacOSXMenu;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.GtkRestartHelper;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MacOSXRestartHelper;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.RestartHelper;
import jp.selnolio.tools.Tool;
import jp.selnolio.tools.Version;
import jp.selnolio.tools.WindowsRestartHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.monazilla.migemo.Migemo;

import obbebex.AppPreferences;
import obbebex.ApplicationException;
import obbebex.ApplicationUpdateDownloaded;
import obbebex.BaseMain;
import obbebex.DeathGazer;
import obbebex.EventBroker;
import obbebex.HotkeyEventBridge;
import obbebex.IPAddressWatcher;
import obbebex.LaunchConfiguration;
import obbebex.LaunchConfigurations;
import obbebex.LaunchException;
import obbebex.Message;
import obbebex.MessageStorageIOException;
import obbebex.Policy;
import obbebex.RuntimeProperties;
import obbebex.SoundPlayer;
import obbebex.SoundPlayerImpl;
import obbebex.StartupException;
import obbebex.ToolExecutor;
import obbebex.logic.EndAutoAbsence;
import obbebex.logic.NewMessageReceived;
import obbebex.logic.StartAutoAbsence;
import obbebex.swt.logic.SWTCheckForUpdates;
import obbebex.swt.logic.SWTDisplayWindow;
import obbebex.swt.logic.SWTFocusMainWindow;
import obbebex.swt.logic.SWTMessageSearch;
import obbebex.swt.logic.SWTMinimizeAllWindows;
import obbebex.swt.logic.SWTNewMessageReceived;
import obbebex.swt.logic.SWTOpenBlankMessageWindow;
import obbebex.swt.logic.SWTOpenLogViewer;
import obbebex.swt.logic.SWTOpenNewStickiesSet;
import obbebex.swt.logic.SWTOpenNoticeReceived;
import obbebex.swt.logic.SWTQualityFeedbackSendAction;
import obbebex.swt.logic.UnexpectedErrorOccured;

/**
 * Main window of the SWT user interface.
 */
public class SWTMainWindow extends BaseMain implements ImageProvider, SWTLaunchConfigEditDialog.LaunchConfigCallback {
	/**
	 * Shared message map that supplies every localized string this class shows, including the
	 * strings written into the generated shortcut script.
	 */
	private static final MessageMap mm = MessageMap.getMessageMap();

	/**
	 * Assigned in main only after initialize() has run, so it is still null if startup fails
	 * earlier; the catch blocks in main test for null before logging.
	 */
	private static Logger logger;

	/**
	 * Set to true in main's finally block once the event loop or a failed startup ends; volatile,
	 * so a read from another thread sees the write.
	 */
	static volatile boolean exit = false;

	/**
	 * Decides in ShellAction.shellClosed whether a close shuts the application down or only
	 * minimizes it. open() seeds it from the iconify preference, and quit() and the display Close
	 * event set it to true.
	 */
	private boolean explicitlyQuit;
	/**
	 * Set by the shell's dispose listener so that the display Close handler does not call close()
	 * on a shell that is already disposed.
	 */
	private boolean shellDisposed;

	private Display display;
	private Shell shell;
	SWTSendDialog sendDialog;
	SWTMessageStorage savedMessageWindow;
	/**
	 * Holds the message windows open on the desktop; it is shared with the window switcher,
	 * transparency canceller and message search, and shutdown walks it to store each window's
	 * message.
	 */
	private SWTMessageWindowManager desktopMessages = new SWTMessageWindowManagerImpl();

	private SharedProgramIcons icons;
	private SoundPlayer soundPlayer;
	private SWTTaskTray tray;
	private SWTPresenceWatcher absenceWatcher;
	private SWTServerListener serverListener;
	private HotkeyEventBridge hotkeyEventBridge;
	private Actions actions;
	private SWTWindowSwitcher switcher;
	private SWTMessageSearch	messageSearch;
	private SWTAppGlobalShortcut	appGlobalShortcut;
	private SWTTransparencyCanceller	transparencyCanceller;
	/**
	 * Created only by scheduleWatcher on Java 5 or later, which is why shutdown checks it for null
	 * before stopping it.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * Number of callers currently using the Migemo dictionaries: they are loaded when the count is
	 * zero or below and cleared when it drops back to zero or below.
	 */
	private int migemoReference;

	/**
	 * Instances are created only by main, which then calls initialize(), startFirstWizard() and
	 * open() in that order.
	 */
	private SWTMainWindow() {
	}

	/**
	 * The asserts require that the display already exists and that this runs once; getImage
	 * depends on icons, so open() calls this before setting the shell image and building menus.
	 */
	private void loadImages() {
		assert icons == null;
		assert display != null;
		icons = new SharedProgramIcons(display);
	}

	/**
	 * Returns the shared icon registered under the given file name; valid only after open() has
	 * called loadImages.
	 */
	public Image getImage(String name) {
		return this.icons.getIcon(name);
	}

	/**
	 * Handles application-level close and dispose events of the display.
	 */
	private class DisplayListener implements Listener {
		/**
		 * The display receives SWT.Close when the system asks the application itself to quit,
		 * which is separate from closing the main shell.
		 */
		public void handleEvent(Event event) {
			switch (event.type) {
				case SWT.Close :

					logger.debug("Display SWT.Close start.");
					// Set before close() so that ShellAction.shellClosed takes the shutdown path
					// instead of cancelling the close and minimizing.
					explicitlyQuit = true;
					// If the shell was already disposed by an earlier event, calling close() on it
					// would throw, so only a log entry is written.
					if (shellDisposed == false) {
						shell.close();
					}
					else {
						logger.info("Display SWT.Close: shell is already disposed by previous event.");
					}
					logger.debug("Display SWT.Close end.");
					break;
				case SWT.Dispose:
					logger.debug("Display SWT.Dispose Event.");
					break;
				default:
					logger.error("Unknown event." + event.type);
			}
		}
	}

	/**
	 * Order matters: images before any getImage call, the shell opened disabled with a startup
	 * title, dialogs and tray created before setupEventBroker because its listeners are built from
	 * them, and listeners registered before the messengers start.
	 */
	private void open() {
		AppPreferences pref = getAppPreferences();
		// SWT expects the application name to be set before the Display is created, so platform
		// menus and dialogs use it.
		Display.setAppName(APP_NAME);
		display = Display.getDefault();
		DisplayListener listener = new DisplayListener();
		display.addListener(SWT.Close, listener);
		display.addListener(SWT.Dispose, listener);
		loadImages();
		soundPlayer = new SoundPlayerImpl(pref);

		// The shell can be titled, closed, minimized and resized but has no maximize button.
		shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.RESIZE);

		if (Os.isMacOSX() == false) {
			shell.setImage(getImage("appl.png"));
		}
		ShellAction sa = new ShellAction();
		shell.addShellListener(sa);
		shell.addDisposeListener(sa);

		this.actions = new Actions();
		switcher = new SWTWindowSwitcher(desktopMessages);

		createMenuBar(this.actions);
		setMainWindowSize();
		restoreWindowLocation(pref);
		setWindowTitle(mm.get("SWTMainWindow.title.startup"));
		// The window stays disabled during startup so the user cannot act before the messengers
		// run; shell.setEnabled(true) further down re-enables it.
		this.shell.setEnabled(false);
		this.shell.open();
		appGlobalShortcut = new SWTAppGlobalShortcut(getEventBroker());
		transparencyCanceller = new SWTTransparencyCanceller(desktopMessages);

		this.sendDialog = new SWTSendDialog(this, pref, this.messengerFacade, getMessageLogger(), getEventBroker());

		this.savedMessageWindow = new SWTMessageStorage(this, pref, this.messengerFacade, getMessageLogger(), getEventBroker());

		// The tray starts with its pending indicator on when message storage already holds pending
		// messages.
		boolean hasPending = (this.savedMessageWindow.getPendingCount() > 0);
		Menu taskTrayMenu = createTaskTrayMenu(this.actions);
		// The tray menu is built with the same Actions instance as the menu bar, so both menus run
		// the same handlers.
		tray = new SWTTaskTray(getEventBroker(), display, this.shell, taskTrayMenu, hasPending);

		this.messageSearch = new SWTMessageSearch(this, shell, pref, this.desktopMessages, getEventBroker());

		this.serverListener = new SWTServerListener(this, pref, this.messengerFacade, super.getEventBroker());

		// Listeners are registered before the messengers start, so events posted as soon as they
		// run already find their handlers.
		setupEventBroker(pref);

		try {
			super.startMessengers(this.serverListener);
		}
		catch (LaunchException e) {
			logger.warn(mm.get("SWTMainWindow.quitBecauseOfStartupException"), e);

			messengerFacade.quit();

			SWTUtils.showError(this.shell, mm.get("SWTMainWindow.quitBecauseOfPortCompetition"));

			getAppPreferences().getRuntime().setQuit(true);
			shell.dispose();
			return;
		}

		// Sent once the messengers are running; restartMessengers sends it again after every
		// restart.
		messengerFacade.sendRegister();

		// Replaces the startup title with the user and group name.
		setWindowTitle();

		// When the preference asks for a minimized start, every window is minimized through the
		// broker event; otherwise the main shell is brought to the front.
		if (pref.isMinimizedAtStartup()) {
			getEventBroker().notifyEvent("MinimizeAllWindows", null);
		}
		else {
			shell.setActive();
		}

		// With the iconify-instead-of-quitting preference on, a later close of the shell only
		// minimizes it; otherwise closing quits.
		this.explicitlyQuit = !pref.iconifyInstedOfQuitting();

		shell.setEnabled(true);
		controlAbsence();
		// This instance schedules the version check; a second SWTCheckForUpdates is registered
		// separately as a "Resumed" listener.
		SWTCheckForUpdates checkForUpdates = new SWTCheckForUpdates(getAppPreferences(), this.serverListener, getEventBroker());
		checkForUpdates.scheduleVersionCheck();
		scheduleWatcher();
		setupHotkeys();
	}

	/**
	 * On Java versions below 5 no scheduler is created and the field stays null.
	 */
	private void scheduleWatcher() {
		if (Tool.javaVersion1_5_orHigher == false) {
			return;
		}
		scheduler = Executors.newScheduledThreadPool(1);
		// The watcher is given the scheduler and the broker; it is first run five seconds after
		// the window opens.
		Runnable watcher = new IPAddressWatcher(scheduler, this.getEventBroker());
		scheduler.schedule(watcher, 5, TimeUnit.SECONDS);
	}

	/**
	 * Quits the messengers and starts them again with the reloaded launch configurations.
	 */
	void restartMessengers() {
		// Event transmission is switched off while the old messengers quit and is switched back on
		// before the new ones start.
		logger.info("Restarting messengers: start");
		serverListener.setEventTransmission(false);

		logger.debug("Quit messengers.");
		messengerFacade.quit();
		// The send dialog is reset and the startup configurations reloaded before the messengers
		// start again.
		sendDialog.reset();
		getLaunchConfigurations().reloadStartups();

		serverListener.setEventTransmission(true);

		try {
			super.startMessengers(this.serverListener);
		}
		catch (LaunchException e) {
			// The error names the exception message and the protocol and name of the failing
			// configuration; execution continues, so sendRegister still runs after a failed start.
			LaunchConfiguration launchConf = e.getLaunchConfiguration();
			String msg = mm.get("SWTMainWindow.restartException", new Object[] { e.getMessage(), launchConf.getProtocol(), launchConf.getName()});
			SWTUtils.showError(shell, msg);
		}

		messengerFacade.sendRegister();

		logger.info("Restarting messengers: end");
	}

	/**
	 * Registers the global hotkeys (Windows only).
	 */
	void setupHotkeys() {
		// Windows only. On a second call the existing hotkeys are removed first, so the same
		// bridge is reused with the current preference values.
		if(Os.isWindows() == false) return;
		if (hotkeyEventBridge != null) {
			hotkeyEventBridge.removeAllHotkeys();
		}

		AppPreferences appPref = getAppPreferences();
		try {
			if (hotkeyEventBridge == null) {
				// The bridge is created lazily on the first call and kept for later calls.
				hotkeyEventBridge = new HotkeyEventBridge(getEventBroker());
			}

			// Each hotkey is bound to an event name that the broker delivers when the key is
			// pressed; every one of these names has a listener registered in setupEventBroker.
			hotkeyEventBridge.addHotkey("DisplayWindow", appPref.getHotkeyDisplayWindow());
			hotkeyEventBridge.addHotkey("ShowInIndependentWindow", appPref.getHotkeyShowInIndependentWindow());
			hotkeyEventBridge.addHotkey("OpenBlankMessageWindow", appPref.getHotkeyOpenBlankMessageWindow());
			hotkeyEventBridge.addHotkey("OpenBlankIndependentMessageWindow", appPref.getHotkeyOpenBlankIndependentMessageWindow());
			hotkeyEventBridge.addHotkey("OpenLogViewer", appPref.getHotkeyOpenLogViewer());
		}
		catch (ApplicationException e) {
			// The bridge is disposed and dropped so that the next call builds a new one, and the
			// user is told the hotkey support could not be loaded.
			logger.error(e);
			if (hotkeyEventBridge != null) {
				hotkeyEventBridge.dispose();
				hotkeyEventBridge = null;
			}
			SWTUtils.showError(shell, mm.get("SWTMainWindow.JIntellitypeNotFound"));
		}
		catch (NoClassDefFoundError e) {
			// A missing class means the installation is incomplete; the error is logged as fatal
			// and shown, and the bridge is left as it is.
			String msg = mm.get("SWTMainWindow.broken");
			logger.fatal(msg, e);
			SWTUtils.showError(shell, msg);
		}
	}

	/**
	 * The saved position is applied only when SWTUtils.getMonitorIndexByCoordinate finds a monitor
	 * for the saved top-left point, that is, when it does not return -1; the saved size is always
	 * applied.
	 */
	private void restoreWindowLocation(AppPreferences pref) {
		int x = pref.getMainWindowLeft();
		int y = pref.getMainWindowTop();
		int width = pref.getMainWindowWidth();
		int height = pref.getMainWindowHeight();

		Monitor[] monitors = display.getMonitors();
		int monitor = SWTUtils.getMonitorIndexByCoordinate(monitors, x, y);
		if (monitor != -1) {
			shell.setLocation(x, y);
		}
		shell.setSize(width, height);
	}

	/**
	 * Maps broker event names to listeners. "NewMessageReceived" gets two listeners: one built
	 * with the preferences, message logger, storage, sound player and facade, and one built with
	 * the tray and storage.
	 */
	private void setupEventBroker(AppPreferences pref) {
		EventBroker broker = getEventBroker();

		broker.addListener(
			"NewMessageReceived",
			new NewMessageReceived(pref, getMessageLogger(), this.savedMessageWindow, this.soundPlayer, this.messengerFacade));

		broker.addListener("NewMessageReceived", new SWTNewMessageReceived(tray, savedMessageWindow));

		broker.addListener("OpenNoticeReceived", new SWTOpenNoticeReceived(pref, tray));
		// One SWTDisplayWindow instance receives both the "DisplayWindow" and
		// "ShowInIndependentWindow" events.
		SWTDisplayWindow displayWindow =
			new SWTDisplayWindow(this, pref, this.messengerFacade, this.savedMessageWindow, this.tray, getMessageLogger());
		broker.addListener("DisplayWindow", displayWindow);
		broker.addListener("ShowInIndependentWindow", displayWindow);

		// One instance likewise receives both blank-message-window events.
		SWTOpenBlankMessageWindow openBlankMessageWindow = new SWTOpenBlankMessageWindow(this, pref, this.messengerFacade, getMessageLogger());
		broker.addListener("OpenBlankMessageWindow", openBlankMessageWindow);
		broker.addListener("OpenBlankIndependentMessageWindow", openBlankMessageWindow);
		broker.addListener(
			"OpenNewStickiesSet",
			new SWTOpenNewStickiesSet(this, pref, this.messengerFacade, getMessageLogger()));

		// Messenger errors and general unexpected errors are both handled by
		// UnexpectedErrorOccured instances.
		broker.addListener(
			"UnexpectedMessengerError",
			new UnexpectedErrorOccured());

		broker.addListener("UnexpectedErrorOccured", new UnexpectedErrorOccured());
		broker.addListener("FocusMainWindow", new SWTFocusMainWindow(this));

		broker.addListener("MinimizeAllWindows", new SWTMinimizeAllWindows(this));
		broker.addListener("OpenLogViewer", new SWTOpenLogViewer(this));
		broker.addListener("ShowDesktopSearch", this.messageSearch);

		// The auto-absence listeners are registered only when auto absence is enabled at the time
		// the window opens; controlAbsence creates the presence watcher under the same condition.
		if (pref.useAutoAbsence()) {
			broker.addListener("StartAutoAbsence", new StartAutoAbsence(pref, messengerFacade));
			broker.addListener("EndAutoAbsence", new EndAutoAbsence(pref, messengerFacade));
		}

		broker.addListener("UpdateDownloaded", new ApplicationUpdateDownloaded(this.getShell(), this, this.getEventBroker()));

		// Uses the same Java version check as scheduleWatcher; the send dialog listens for both
		// "Resumed" and "NetworkChanged".
		if (Tool.javaVersion1_5_orHigher) {
			broker.addListener("Resumed", this.sendDialog);
			broker.addListener("Resumed", new SWTCheckForUpdates(getAppPreferences(), serverListener, getEventBroker()));
			broker.addListener("NetworkChanged", this.sendDialog);
		}
	}

	/**
	 * Places a 180 by 1 pixel composite in the standard widget background colour inside the shell;
	 * restoreWindowLocation sets the shell size afterwards.
	 */
	private void setMainWindowSize() {
		Composite blank = new Composite(shell, SWT.NONE);
		Color background = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		blank.setBackground(background);
		blank.setSize(180, 1);
	}

	private void controlAbsence() {
		AppPreferences pref = super.getAppPreferences();
		if (pref.useAutoAbsence()) {
			// The preference limit is converted from seconds to milliseconds: a limit of 300
			// becomes 300000.
			this.absenceWatcher = new SWTPresenceWatcher(this.display, getEventBroker(), pref.getAutoAbsenceLimit() * 1000);
			this.absenceWatcher.startWatching();
		}

		if (pref.isAbsenceAtStartup() == false) {
			return;
		}

		// Opened with the flag true at startup, while the menu command opens the same dialog with
		// false.
		new SWTAbsenceDialog(this.shell, this.messengerFacade, pref, true);
	}

	RestartHelper createRestartHelper() {
		// Matches the platform string that main stores through Os.setPlatform, made of the SWT
		// platform name, a dot and the JVM data model, for example "win32.64" or "cocoa.64".
		String pf = Os.getPlatform();

		if (pf.startsWith("win32.")) {
			return new WindowsRestartHelper(getAppPreferences());
		}
		if (pf.startsWith("gtk.")) {
			return new GtkRestartHelper(getAppPreferences());
		}
		if (pf.startsWith("cocoa.") || pf.startsWith("carbon.")) {
			return new MacOSXRestartHelper(getAppPreferences());
		}

		// Any other platform gets no helper; doMenuFileRestart reports a null helper as an
		// unsupported restart.
		logger.warn("Unsupported platform:" + pf);
		return null;
	}

	/**
	 * Builds "user(group)" when a group name is set and just "user" when it is null or empty;
	 * applyWindowTitle then appends " - " and the application name.
	 */
	void setWindowTitle() {
		AppPreferences pref = getAppPreferences();

		String userName = pref.getUserName();
		StringBuffer sb = new StringBuffer(userName);
		String group = pref.getGroupName();
		if ((group != null) && (group.length() != 0)) {
			sb.append('(').append(group).append(')');
		}
		setWindowTitle(sb.toString());
	}

	private void setWindowTitle(final String title) {
		// On other platforms the title is applied in a later UI-thread turn, and the runnable
		// checks the shell first because it may already have been disposed by then.
		if (Os.isOther()) {
			// on other platforms the title is set later on the UI thread
			display.asyncExec(new Runnable() {
				public void run() {
					if (shell.isDisposed() == false) {
						applyWindowTitle(title);
					}
				}
			});
		}
		else {
			applyWindowTitle(title);
		}
	}

	private void applyWindowTitle(String title) {
		// A null title shows as "null" instead of throwing.
		shell.setText(title + " - " + APP_NAME);
	}

	/**
	 * Creates the menu bar of the main window.
	 */
	private void createMenuBar(Actions actions) {
		// Outside Mac OS X the File menu also holds the Window submenu, restart and quit; on Mac
		// OS X the Window menu goes on the menu bar and quit is left to the application menu
		// hooked below.
		Menu menuBar = SWTMenuUtils.addMenuBar(this.shell);

		Menu menuFile = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMainWindow.menu.file"));
		createMenuFile(actions, menuFile, true);

		if (Os.isMacOSX() == false) {
			createMenuWindow(menuFile, true, true, true);

			SWTMenuUtils.addSeparator(menuFile);
			createMenuFileRestart(actions, menuFile, true);
			createMenuFileQuit(actions, menuFile, true);
		}
		else {
			createMenuFileRestart(actions, menuFile, true);
			createMenuWindow(menuBar, true, true, false);
		}

		Menu menuHelp = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMainWindow.menu.help"));
		createMenuHelp(actions, menuHelp, true);

		if (Os.isMacOSX()) {

			// Carbon builds use SWTMacOSXMenu and Cocoa builds use CocoaUIEnhancer; both are given
			// the same Actions.
			if (SWTUtils.isCarbon()) {
				SWTMacOSXMenu macMenuHooker = new SWTMacOSXMenu();
				macMenuHooker.hookApplicationMenu(this.display, mm.get("SWTMainWindow.menu.app.about", new Object[] { APP_NAME }), actions);
			}
			else {
				CocoaUIEnhancer enhancer = new CocoaUIEnhancer(actions);
				enhancer.earlyStartup();
			}
		}
	}

	/**
	 * The popup reuses the File and Help items without accelerators (useKey false); the quit item
	 * is added only outside Mac OS X.
	 */
	private Menu createTaskTrayMenu(Actions actions) {
		Menu menu = new Menu(shell, SWT.POP_UP);
		createMenuFile(actions, menu, false);
		SWTMenuUtils.addSeparator(menu);
		createMenuHelp(actions, menu, false);
		if (!Os.isMacOSX()) {
			SWTMenuUtils.addSeparator(menu);
			createMenuFileQuit(actions, menu, false);
		}
		return menu;
	}

	/**
	 * Each item names by string the Actions method it runs, so a doMenu method name and its string
	 * here must be changed together.
	 */
	private void createMenuFile(Actions actions, Menu parentMenu, boolean useKey) {
		Menu menu = parentMenu;
		createMenuFileMessage(menu, useKey, false, false);

		// SWT.MOD1 is Ctrl on Windows and Linux and Command on Mac OS X, even though the label
		// text always reads "Ctrl".
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.openStorage"), "Ctrl+O", SWT.MOD1 + 'O', getImage("messagebox.gif"), actions, "doMenuFileOpenStorage", useKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.openLog"), "Ctrl+Shift+O", SWT.MOD1 + SWT.MOD2 + 'O', getImage("message.gif"), actions, "doMenuFileOpenLog", useKey);

		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.absenceMode"), "Ctrl+A", SWT.MOD1 + 'A', null, actions, "doMenuFileAbsence", useKey);

		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.preference"), "Ctrl+D", SWT.MOD1 + 'D', getImage("preference.gif"), actions, "doMenuFileConfig", useKey);
	}

	/**
	 * Not private, with cascade and separator options for callers other than this class; it uses
	 * the actions field, so open() must assign it before building any menu.
	 */
	void createMenuFileMessage(Menu parentMenu, boolean useKey, boolean addSeparator, boolean isCascade) {
		Menu menu = parentMenu;
		if (isCascade) {
			menu = SWTMenuUtils.addCascade(parentMenu, mm.get("SWTMainWindow.menu.file.message"));
		}
		if (addSeparator) {
			SWTMenuUtils.addSeparator(menu);
		}
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.new"), "Ctrl+N", SWT.MOD1 + 'N', getImage("message.gif"), this.actions, "doMenuFileNew", useKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.newStickiesSet"), "Ctrl+Shift+N", SWT.MOD1 + SWT.MOD2 + 'N', getImage("stickies16.gif"), this.actions, "doMenuFileNewStickiesSet", useKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.display"), "Ctrl+M", SWT.MOD1 + 'M', getImage("display_new_message.gif"), this.actions, "doMenuFileDisplay", useKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.search"), "Ctrl+Shift+D", SWT.MOD1 + SWT.MOD2 + 'D', getImage("loupe.gif"), this.actions, "doMenuFileSearchMessage", useKey);
	}

	/**
	 * Uses the actions field rather than a parameter. With hideMainWindow false it adds a "main
	 * window" item first; the Page Down and Page Up items are left out on Mac OS X.
	 */
	void createMenuWindow(Menu parentMenu, boolean useKey, boolean hideMainWindow, boolean addSeparator) {
		if (addSeparator) {
			SWTMenuUtils.addSeparator(parentMenu);
		}
		Menu menuFileWindow = SWTMenuUtils.addCascade(parentMenu, mm.get("SWTMainWindow.menu.window"));
		if (hideMainWindow == false) {
			SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.mainWindow"), "Ctrl+J", SWT.MOD1 + 'J', null, actions, "doMenuWindowFocusMainWindow", useKey);
			SWTMenuUtils.addSeparator(menuFileWindow);
		}

		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.minimizeAll"), "Ctrl+B", SWT.MOD1 + 'B', null, actions, "doMenuFileMinimize", useKey);
		SWTMenuUtils.addSeparator(menuFileWindow);
		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.nextInList"), "Ctrl+F6", SWT.MOD1 + SWT.F6, null, actions, "doMenuWindowListNext", useKey);
		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.previousInList"), "Ctrl+Shift+F6", SWT.MOD1 + SWT.MOD2 + SWT.F6, null, actions, "doMenuWindowListPrevious", useKey);

		if (Os.isMacOSX()) {
			return;
		}

		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.next"), "Ctrl+PageDown", SWT.MOD1 + SWT.PAGE_DOWN, null, actions, "doMenuWindowNext", useKey);
		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.previous"), "Ctrl+PageUp", SWT.MOD1 + SWT.PAGE_UP, null, actions, "doMenuWindowPrevious", useKey);
	}

	private void createMenuFileRestart(Actions actions, Menu menu, boolean useKey) {
		// The restart item has no accelerator (empty label and key 0) and reuses the quit icon.
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.restart"), "", 0, getImage("quit.gif"), actions, "doMenuFileRestart", useKey);
	}

	private void createMenuFileQuit(Actions actions, Menu menu, boolean useKey) {
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.quit"), "Ctrl+Q", SWT.MOD1 + 'Q', getImage("quit.gif"), actions, "doMenuFileQuit", useKey);
	}

	/**
	 * On Windows, a sandboxed runtime gets two startup-registration items, stable and develop, and
	 * a local runtime gets one; Ctrl+Shift+U belongs to whichever of stable or local is shown.
	 */
	private void createMenuHelp(Actions actions, Menu parentMenu, boolean useKey) {
		Menu menu = parentMenu;
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.help"), "Ctrl+?", SWT.MOD1 + '?', getImage("help.gif"), actions, "doMenuHelpHelp", useKey);
		SWTMenuUtils.addMenuItem(
			menu,
			mm.get("SWTMainWindow.menu.help.feedback"),
			"Ctrl+Shift+F",
			SWT.MOD1 + SWT.MOD2 + 'F',
			getImage("feedback.gif"),
			actions,
			"doMenuHelpFeedback",
			useKey);

		SWTMenuUtils.addSeparator(menu);
		SWTMenuUtils.addMenuItem(
			menu,
			mm.get("SWTMainWindow.menu.help.javaCacheViewer"),
			"Ctrl+Shift+Alt+W",
			SWT.MOD1 + SWT.MOD2 + SWT.MOD3 + 'W',
			null,
			actions,
			"doMenuHelpJavawsViewer",
			useKey);

		SWTMenuUtils.addMenuItem(
			menu,
			mm.get("SWTMainWindow.menu.help.openConfigFolder"),
			"Ctrl+Shift+Alt+C",
			SWT.MOD1 + SWT.MOD2 + SWT.MOD3 + 'C',
			null,
			actions,
			"doMenuHelpOpenConfigFolder",
			useKey);

		if (Os.isWindows()) {
			SWTMenuUtils.addSeparator(menu);
			RuntimeProperties rp = getAppPreferences().getRuntime();
			if (rp.isSandBox()) {
				SWTMenuUtils.addMenuItem(
					menu,
					mm.get("SWTMainWindow.menu.help.registerJwsStable"),
					"Ctrl+Shift+U",
					SWT.MOD1 + SWT.MOD2 + 'U',
					null,
					actions,
					"doMenuHelpRegisterStartupStable",
					useKey);
				SWTMenuUtils.addMenuItem(
					menu,
					mm.get("SWTMainWindow.menu.help.registerJwsDev"),
					"",
					0,
					null,
					actions,
					"doMenuHelpRegisterStartupDevelop",
					useKey);
			}
			else {
				SWTMenuUtils.addMenuItem(
					menu,
					mm.get("SWTMainWindow.menu.help.registerLocal"),
					"Ctrl+Shift+U",
					SWT.MOD1 + SWT.MOD2 + 'U',
					null,
					actions,
					"doMenuHelpRegisterStartup",
					useKey);
			}
		}

		SWTMenuUtils.addSeparator(menu);
		SWTMenuUtils.addMenuItem(
			menu,
			mm.get("SWTMainWindow.menu.help.openWebSite", new Object[] { APP_NAME }),
			"",
			0,
			null,
			actions,
			"doMenuHelpOpenWebSite",
			useKey);
		SWTMenuUtils.addMenuItem(
			menu,
			mm.get("SWTMainWindow.menu.help.about", new Object[] { APP_NAME }),
			"Ctrl+T",
			SWT.MOD1 + 'T',
			getImage("appl16.png"),
			actions,
			"doMenuHelpAbout",
			useKey);

	}

	/**
	 * The assignment inside the assert only runs when assertions are enabled with -ea, so the flag
	 * turns true and the line is printed only then.
	 */
	private static void checkAssert() {
		boolean asserts = false;
		assert asserts = true;
		if (asserts) {
			System.out.println("assertion enabled.");
		}
	}

	/**
	 * The hook runs SWTShutdown in its own thread when the JVM exits; main registers it right
	 * after initialize() so the preferences it reads are already loaded.
	 */
	private static void setupShutdownHook(SWTMainWindow mainWindow) {
		SWTShutdown sd = new SWTShutdown(mainWindow, mainWindow.getAppPreferences().getRuntime());
		Thread sdThread = new Thread(sd);
		sdThread.setName("Shutdown hook");
		Runtime.getRuntime().addShutdownHook(sdThread);
	}

	void saveWindowStatus() {
		logger.debug("saveWindowStatus() called.");
		// Copies the shell bounds into the preferences in memory; shutdown later writes them with
		// pref.save().
		Rectangle rect = shell.getBounds();

		AppPreferences pref = getAppPreferences();
		pref.setMainWindowLeft(rect.x);
		pref.setMainWindowTop(rect.y);
		pref.setMainWindowWidth(rect.width);
		pref.setMainWindowHeoght(rect.height);
	}

	Shell getShell() {
		return shell;
	}

	public SWTMessageWindowManager getSWTMessageWindowManager() {
		return this.desktopMessages;
	}

	public SWTAppGlobalShortcut getAppGlobalShortcut() {
		return this.appGlobalShortcut;
	}

	public SWTWindowSwitcher getWindowSwitcher() {
		return this.switcher;
	}

	public SWTTransparencyCanceller getTransparencyCanceller() {
		return this.transparencyCanceller;
	}

	/**
	 * @return true if the user chose not to retry
	 */
	private boolean showErrorAndAskToRetry(String message, Exception e) {
		// Returns the negation of the confirmation dialog, so true means the user declined to
		// retry and the calling loop breaks; the body shows the message followed by the exception
		// text.
		logger.error(message, e);
		return !SWTUtils.showErrorAndConfirm(this.shell, mm.get("SWTMainWindow.failedToSave"), message + '\n' + e.getMessage());
	}

	/**
	 * Stops the messengers and saves all state before the application quits.
	 */
	private void shutdown() {
		// Runs at most once: the runtime quit flag set here, or by a failed startup in open(),
		// makes every later call return at once.
		logger.info("shutdown start.");
		AppPreferences pref = super.getAppPreferences();
		RuntimeProperties rp = pref.getRuntime();
		Policy policy = pref.getPolicy();

		if (rp.isQuit()) {
			logger.info("Already quitted.");
			return;
		}
		logger.debug("Switch to termination mode.");
		rp.setQuit(true);

		// The window is disabled and the title moves through three quit stages so the user sees
		// progress while saving.
		shell.setEnabled(false);
		setWindowTitle(mm.get("SWTMainWindow.title.quit.1"));

		// Hotkeys are disposed first so no hotkey events arrive while the application is being
		// torn down.
		if (hotkeyEventBridge != null) {
			hotkeyEventBridge.dispose();
		}

		// Event transmission is switched off before the messengers quit, the same order
		// restartMessengers uses.
		this.serverListener.setEventTransmission(false);

		if (this.scheduler != null) {
			this.scheduler.shutdownNow();
		}

		logger.debug("Quitting messengers.");
		messengerFacade.quit();

		boolean retry = true;

		// Only when the policy allows editing; the loop repeats until the save succeeds or the
		// user declines to retry.
		if (policy.canEditLaunchConfiguration()) {
			logger.debug("Saving launch configurations.");
			LaunchConfigurations confs = super.getLaunchConfigurations();
			while (retry) {
				try {
					confs.saveLaunchConfigurations();
					retry = false;
				}
				catch (IOException e) {
					String s = mm.get("SWTMainWindow.failedToSaveLaunchConfig");
					if (showErrorAndAskToRetry(s, e)) {
						break;
					}
				}
			}
		}

		logger.debug("Saving main window location.");
		saveWindowStatus();

		// Window positions of the send dialog, search and storage windows are recorded before the
		// storage is written.
		this.sendDialog.saveWindowStatus();
		this.messageSearch.saveWindowStatus();

		this.savedMessageWindow.saveWindowStatus();
		this.savedMessageWindow.setVisible(false);

		// messages left open on the desktop are stored so they can be restored
		logger.debug("Saving desktop message windows.");
		// For each desktop window, synchMessage runs before getMessage, and the message is flagged
		// as a desktop message before it is added to storage, so the write below includes it.
		for (int i = 0; i < desktopMessages.size(); i++) {
			SWTMessageWindow swtmw = this.desktopMessages.get(i);
			swtmw.synchMessage();
			Message message = swtmw.getMessage();
			message.desktop = true;
			this.savedMessageWindow.addDesktop(message);
		}

		setWindowTitle(mm.get("SWTMainWindow.title.quit.2"));

		logger.debug("Saving message storage.");
		retry = true;
		while (retry) {
			try {
				// Same retry pattern as for the launch configurations, applied to the message
				// storage.
				savedMessageWindow.write();
				retry = false;
			}
			catch (MessageStorageIOException e) {
				String s = mm.get("SWTMainWindow.failedToSaveStorageBox");
				if (showErrorAndAskToRetry(s, e)) {
					break;
				}
			}
		}

		setWindowTitle(mm.get("SWTMainWindow.title.quit.3"));

		retry = true;
		while (retry) {
			try {
				logger.debug("Saving Application preferences.");
				// The preferences are saved last, after every saveWindowStatus call has put its
				// values into them.
				pref.save();
				retry = false;
			}
			catch (IOException e) {
				String s = mm.get("SWTMainWindow.failedToSavePreference");
				if (showErrorAndAskToRetry(s, e)) {
					break;
				}
			}
		}

		// The tray and shared icons are released only after all saving is done.
		tray.dispose();

		icons.release();

		// In a sandboxed runtime a DeathGazer thread is started as the last step.
		if (getAppPreferences().getRuntime().isSandBox()) {
			DeathGazer death = new DeathGazer();
			death.start();
		}
		logger.debug("shutdown end.");
	}

	private void openFeedbackWindow() {
		// Fills the feedback form with an empty comment field, application and version data
		// ("unknown" when no version resource loads), SWT version and platform, OS and Java system
		// properties and the PATH variable.
		SWTQualityFeedback feedback = new SWTQualityFeedback();
		feedback.initialize(true);

		feedback.getShell().setText(mm.get("SWTMainWindow.qualityFeedback"));

		feedback.setButtonText(mm.get("SWTMainWindow.qualityFeedback.send"), mm.get("SWTMainWindow.qualityFeedback.cancel"));

		feedback.setExplanation(mm.get("SWTMainWindow.feedback.note"));

		feedback.addElement(mm.get("SWTMainWindow.feedback.comment"), "", false);
		Version v = Version.loadFromResource();
		feedback.addElement("Application", "Obbebex");
		feedback.addElement("Build number", (v == null) ? "unknown" : v.getBuildNumberStr());
		feedback.addElement("Version", (v == null) ? "unknown" : v.getVersionText());
		feedback.addElement("Stage", (v == null) ? "unknown" : v.getStage());

		feedback.addElement("SWT Version", Integer.toString(SWT.getVersion()));
		feedback.addElement("SWT Platform", SWT.getPlatform());

		feedback.addSystemPropertyElement("os.name");
		feedback.addSystemPropertyElement("os.version");
		feedback.addSystemPropertyElement("os.arch");
		feedback.addSystemPropertyElement("sun.os.patch.level");

		feedback.addSystemPropertyElement("sun.arch.data.model");
		feedback.addSystemPropertyElement("user.language");
		feedback.addSystemPropertyElement("user.country");
		feedback.addSystemPropertyElement("user.variant");

		feedback.addSystemPropertyElement("user.dir");

		feedback.addSystemPropertyElement("java.version");
		feedback.addSystemPropertyElement("java.runtime.name");
		feedback.addSystemPropertyElement("java.runtime.version");
		feedback.addSystemPropertyElement("java.vm.vendor");
		feedback.addSystemPropertyElement("java.vm.name");
		feedback.addSystemPropertyElement("java.vm.info");

		feedback.addSystemPropertyElement("java.home");
		feedback.addSystemPropertyElement("java.library.path");
		feedback.addElement("PATH", System.getenv("PATH"));

		feedback.addSendButtonListener(new SWTQualityFeedbackSendAction(feedback, false));

		feedback.open();
	}

	/**
	 * Close, iconify and dispose handling of the main shell.
	 */
	private class ShellAction extends ShellAdapter implements DisposeListener {
		public void widgetDisposed(DisposeEvent event) {
			logger.debug("Shell SWT.Dispose");
			// Read by the display Close handler to avoid closing a disposed shell.
			shellDisposed = true;
		}

		/**
		 * Shuts down on an explicit quit, otherwise only minimizes the window.
		 */
		public void shellClosed(ShellEvent event) {
			// Without an explicit quit, doit is set to false to cancel the close and the shell is
			// minimized instead; with one, shutdown runs and the close proceeds, which disposes
			// the shell and ends main's event loop.
			logger.debug("Shell SWT.Close start.");
			if (explicitlyQuit == true) {
				shutdown();
			}
			else {
				event.doit = false;
				shell.setMinimized(true);
			}
			logger.debug("Shell SWT.Close end.");
		}

		public void shellIconified(ShellEvent event) {
			AppPreferences pref = getAppPreferences();
			// When the hide-on-iconify preference is on, minimizing is cancelled and the shell is
			// hidden instead, leaving only the tray.
			if (pref.hideOnIconified()) {
				event.doit = false;
				hide();
			}
		}
	}

	public void show(boolean activate) {
		// The shell is un-minimized before it is made visible; it is forced to the front only when
		// activate is true.
		shell.setMinimized(false);
		shell.setVisible(true);
		if (activate) {
			shell.forceActive();
		}
	}

	public boolean getVisible() {
		// A hidden shell and a minimized shell both count as not visible.
		if (shell.getVisible() && (shell.getMinimized() == false)) {

			return true;
		}
		return false;
	}

	private void hide() {
		shell.setVisible(false);
	}

	public void setFocus() {
		// A visible window is only activated; otherwise it is shown and forced to the front.
		if (getVisible()) {
			shell.setActive();
		}
		else {
			show(true);
		}
	}

	public void minimize() {
		shell.setMinimized(true);
	}

	public void openLogViewer() {
		this.actions.doMenuFileOpenLog(null);
	}

	/**
	 * Loads the Migemo dictionaries on first use and counts the references.
	 */
	public void attachMigemoDictionaries(boolean background) {
		// The dictionaries load only when no caller holds them. If the dictionary folder is
		// missing, the method returns without counting the caller.
		if (migemoReference <= 0) {
			Policy p = getAppPreferences().getPolicy();
			File path = p.getMigemoDictionariesPath();
			if (path.isDirectory() == false) {
				return;
			}
			// The dictionary is cleared before loading, so entries from an earlier load are not
			// doubled.
			Migemo.clearDictionary();

			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				// Only regular files are loaded; subfolders are skipped.
				if (files[i].isFile()) {
					Migemo.loadDictionary(files[i]);
				}
			}
		}
		this.migemoReference++;
	}

	public void detachMigemoDictionaries() {
		// Dictionaries are cleared once the last holder detaches, that is, when the count reaches
		// zero or below.
		this.migemoReference--;
		if (migemoReference <= 0) {
			Migemo.clearDictionary();
		}
	}

	public Matcher compileMigemo(String str) {
		String regex;
		// On Java 5 or later the input also matches literally: for "a.b" the pattern is
		// Pattern.quote("a.b"), then "|", then the Migemo expansion, so the dot is not a wildcard.
		// Older runtimes lack Pattern.quote and use the expansion alone.
		if (Tool.javaVersion1_5_orHigher) {
			regex = Pattern.quote(str) + '|' + Migemo.lookup(str);
		}
		else {
			regex = Migemo.lookup(str);
		}

		// Matching ignores case, and the matcher is bound to an empty string, so callers call
		// reset with their own text.
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		return p.matcher("");
	}

	/**
	 * Menu actions of the main window.
	 */
	public class Actions extends ListenerDelegate {
		protected void handleException(Exception e) {
			// An exception thrown by any action method is posted to the broker as
			// "UnexpectedErrorOccured".
			getEventBroker().notifyEvent("UnexpectedErrorOccured", e);
		}

		public void doMenuFileNew(SelectionEvent event) {
			AppPreferences pref = getAppPreferences();
			// When messages open inside the main window rather than independently, the main window
			// is shown without activation if it is hidden or minimized.
			if ((pref.getUseIndependentMessageWindow() == false) && (getVisible() == false)) {
				show(false);
			}

			SWTMessageWindow.openNewMessageWindow(SWTMainWindow.this, getAppPreferences(), messengerFacade, getMessageLogger(), null, false, false);
		}

		public void doMenuFileNewStickiesSet(SelectionEvent event) {
			AppPreferences pref = getAppPreferences();
			if ((pref.getUseIndependentMessageWindow() == false) && (getVisible() == false)) {
				show(false);
			}
			SWTMessageWindow.openNewStickiesSet(SWTMainWindow.this, getAppPreferences(), messengerFacade, getMessageLogger());
		}

		public void doMenuFileDisplay(SelectionEvent event) {
			EventBroker broker = getEventBroker();
			// Goes through the broker, so the same SWTDisplayWindow listener handles the menu item
			// and the hotkey.
			broker.notifyEvent("DisplayWindow", null);
		}

		public void doMenuFileSearchMessage(SelectionEvent event) {
			EventBroker broker = getEventBroker();
			broker.notifyEvent("ShowDesktopSearch", null);
		}

		public void doMenuFileOpenStorage(SelectionEvent event) {
			savedMessageWindow.show(true);
		}

		/**
		 * Opens the message log in the configured log viewer.
		 */
		public void doMenuFileOpenLog(SelectionEvent event) {

			// Both paths must be non-empty; otherwise an information dialog is shown instead.
			AppPreferences pref = getAppPreferences();
			String pathToLog = pref.getMessageLogPath();
			String pathToViewer = pref.getLogViewerPath();

			if (pathToViewer != null && pathToViewer.length() != 0 && pathToLog != null && pathToLog.length() != 0) {
				Runtime runtime = Runtime.getRuntime();
				try {
					// The array form of exec passes the log path as one argument, so paths with
					// spaces are not split.
					runtime.exec(new String[] { pathToViewer, pathToLog });
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				SWTUtils.showInformation(
						getShell(),
						mm.get("SWTMainWindow.openLog.error.title"),
						mm.get("SWTMainWindow.openLog.error.message"));
			}
		}

		public void doMenuFileAbsence(SelectionEvent event) {
			// Opens the absence dialog with the flag false; controlAbsence opens it with true at
			// startup.
			new SWTAbsenceDialog(shell, messengerFacade, getAppPreferences(), false);
		}

		public void doMenuFileConfig(SelectionEvent event) {
			// The main window is passed twice to fill two of the dialog's constructor parameters.
			SWTConfigurationDialog dialog =
				new SWTConfigurationDialog(
					SWTMainWindow.this,
					SWTMainWindow.this,
					SWTMainWindow.this.messengerFacade,
					getAppPreferences(),
					getLaunchConfigurations());
			dialog.open();

		}

		public void doMenuFileMinimize(SelectionEvent event) {
			getEventBroker().notifyEvent("MinimizeAllWindows", null);
		}

		/**
		 * Starts a new instance of the application and quits this one.
		 */
		public void doMenuFileRestart(SelectionEvent event) {
			// A new instance is started through the platform helper; only when that succeeds does
			// this one quit through the normal quit path, so its state is saved.
			logger.info("Restarting...");
			RestartHelper restartHelper = createRestartHelper();
			if (restartHelper == null) {
				SWTUtils.showError(getShell(), mm.get("SWTMainWindow.restart.notSupported"));
				return;
			}

			try {
				restartHelper.restart();
				doMenuFileQuit(event);
			}
			catch (IOException e) {
				// If the restart fails, this instance keeps running and only shows an error.
				logger.error("Restart failed.", e);
				SWTUtils.showError(getShell(), mm.get("SWTMainWindow.restart.failed"));
			}
		}

		public void doMenuFileQuit(SelectionEvent event) {
			quit();
		}

		public void doMenuHelpHelp(SelectionEvent event) {
			SWTUtils.showInformation(
					shell,
					mm.get("SWTMainWindow.help.title", new Object[] { APP_NAME }),
					mm.get("SWTMainWindow.help.message"));
		}

		public void doMenuHelpOpenWebSite(SelectionEvent event) {
			// Opens the project web site in the default browser through Program.launch.
			Program.launch("http://hp.author.example/obbebex/index.html");

		}

		public void doMenuHelpAbout(SelectionEvent event) {
			// Memory in use is total minus free: with 64 MB total and 24 MB free, 40 MB is
			// reported; the three values are passed to the message format as Long objects.
			long totalMemory = Runtime.getRuntime().totalMemory();
			long freeMemory = Runtime.getRuntime().freeMemory();
			long committedMemory = totalMemory - freeMemory;

			Version v = Version.loadFromResource();
			String msg =
				mm.get(
					"SWTMainWindow.about.message",
					new Object[] {
						APP_NAME,
						"Copyright 2003-2015, Taro Example.\nhttp://hp.author.example/\n",
						(v == null) ? "unknown" : v.getVersionText(),
						(v == null) ? "unknown" : v.getBuildNumberStr(),
						new Long(totalMemory), new Long(freeMemory), new Long(committedMemory) });
			StringBuffer sb = new StringBuffer();
			sb.append(msg);

			RuntimeProperties rp = getAppPreferences().getRuntime();
			// Appends login name and host, then the local addresses, OS, Java runtime, VM and
			// java.home to the localized message.
			sb.append(rp.getLoginName()).append('@').append(InetAddressUtils.getHostName());
			sb.append('\n');
			String[] addrs = InetAddressUtils.getLocalAddressesString();
			for (int i = 0; i < addrs.length; i++) {
				sb.append(addrs[i]);
				// A newline goes only between addresses, and the line after the loop ends the
				// list: two addresses give "a\nb\n".
				if (i != addrs.length - 1) {
					sb.append('\n');
				}
			}
			sb.append('\n');
			sb.append(System.getProperty("os.name")).append('(').append(System.getProperty("os.version")).append(", ").append(System.getProperty("os.arch")).append(", ").append(System.getProperty("sun.os.patch.level")).append(")\n");
			sb.append(System.getProperty("java.runtime.name")).append("\n(").append(System.getProperty("java.runtime.version")).append(", ").append(System.getProperty("java.vm.vendor")).append(")\n");
			sb.append(System.getProperty("java.vm.name")).append(", ").append(System.getProperty("java.vm.info")).append('\n');
			sb.append("java.home=").append(System.getProperty("java.home"));
			SWTUtils.showInformation(shell, mm.get("SWTMainWindow.about.title", new Object[] { APP_NAME }), sb.toString());
		}

		public void doMenuHelpFeedback(SelectionEvent event) {
			openFeedbackWindow();
		}

		/**
		 * Starts the Java Web Start cache viewer.
		 */
		public void doMenuHelpJavawsViewer(SelectionEvent event) {
			try {
				// The single-string form of exec splits the command on whitespace; a failure is
				// only logged.
				Runtime.getRuntime().exec("javaws -viewer");
			}
			catch (IOException ex) {
				logger.error("Exception occurred during execution of Java Cache Viewer.", ex);
			}
		}

		public void doMenuHelpRegisterStartup(SelectionEvent event) {
			// Options "0", "1" and "2" are passed unchanged to the script as its third argument.
			registerStartup("0");
		}

		public void doMenuHelpRegisterStartupStable(SelectionEvent event) {
			registerStartup("1");
		}

		public void doMenuHelpRegisterStartupDevelop(SelectionEvent event) {
			registerStartup("2");
		}

		/**
		 * Creates a startup shortcut by running the bundled script with wscript.
		 */
		private void registerStartup(String option) {
			// Copies the script, then runs it with wscript; either failure is logged and ends the
			// method.
			File f = null;
			try {
				f = copyScript();
			}
			catch (IOException e) {
				logger.error("Could not create shortcut.", e);
				return;
			}

			try {
				String[] args = { "wscript", f.getAbsolutePath(), option };
				Runtime.getRuntime().exec(args);
			}
			catch (IOException e) {
				logger.error("Could not execute creating shortcut.", e);
			}
		}

		/**
		 * Copies the shortcut script to a temporary file, replacing the
		 * "'include" line with the localized strings.
		 */
		private File copyScript() throws IOException {
			// Writes the bundled script to a new temporary file ending in ".vbs". Each line equal
			// to exactly "'include" is replaced by eight assignments str1 to str8 filled from the
			// message map; other lines are copied unchanged.
			File f = null;
			FileOutputStream out = null;
			OutputStreamWriter osw = null;
			BufferedWriter w = null;
			InputStream in;
			InputStreamReader isr;
			BufferedReader r = null;
			try {
				f = File.createTempFile("shortcut", ".vbs");
				out = new FileOutputStream(f);
				osw = new OutputStreamWriter(out);
				w = new BufferedWriter(osw);

				try {
					String resourcePath = "/shortcut.vbs";
					Class c = SWTMainWindow.class;

					in = c.getResourceAsStream(resourcePath);
					// A missing resource is reported as an IOException, which registerStartup
					// logs.
					if (in == null) {
						throw new IOException("No resource found:" + resourcePath);
					}
					isr = new InputStreamReader(in);
					r = new BufferedReader(isr);

					String line = null;
					while ((line = r.readLine()) != null) {
						if (line.equals("'include")) {
							// The counter runs from 1 to 8 inclusive, giving str1 through str8.
							for (int i = 1; i <= 8; i++) {
								String str =
									"str" + i + " = " + '"' + mm.get("shortcut.vbs.str" + i) + '"';
								w.write(str);
								// Lines end with the platform line separator written by
								// BufferedWriter.newLine.
								w.newLine();
							}
						}
						else {
							w.write(line);
							w.newLine();
						}
					}
				}
				finally {
					// The reader is closed in the inner finally and the writer in the outer one,
					// so both close even when copying throws.
					if (r != null) {
						r.close();
					}
				}

			}
			finally {
				if (w != null) {
					w.close();
				}
			}
			return f;
		}

		/**
		 * Opens the folder holding the preference files in the file manager.
		 */
		public void doMenuHelpOpenConfigFolder(SelectionEvent event) {
			Policy policy = getAppPreferences().getPolicy();
			File path = policy.getPreferenceLocation();
			ToolExecutor exec = new ToolExecutor(getAppPreferences());
			// Opens the folder that the policy gives as the preference location, using the tool
			// configured under "app.fileManager.folder".
			exec.openFile("app.fileManager.folder", path);
		}

		public void doMenuWindowFocusMainWindow(SelectionEvent event) {
			setFocus();
		}

		public void doMenuWindowListNext(SelectionEvent event) {
			// Builds the event the switcher gets for Ctrl+F6 (a Selection event with F6 and MOD1);
			// the previous-in-list command adds MOD2.
			Event ev = new Event();
			ev.type = SWT.Selection;
			ev.keyCode = SWT.F6;
			ev.stateMask = SWT.MOD1;
			switcher.handleEvent(ev);

		}

		public void doMenuWindowListPrevious(SelectionEvent event) {
			Event ev = new Event();
			ev.type = SWT.Selection;
			ev.keyCode = SWT.F6;
			ev.stateMask = SWT.MOD1 | SWT.MOD2;
			switcher.handleEvent(ev);
		}

		public void doMenuWindowNext(SelectionEvent event) {
			// The next and previous commands build KeyDown events with Page Down or Page Up and
			// MOD1.
			Event ev = new Event();
			ev.type = SWT.KeyDown;
			ev.keyCode = SWT.PAGE_DOWN;
			ev.stateMask = SWT.MOD1;
			switcher.handleEvent(ev);
		}

		public void doMenuWindowPrevious(SelectionEvent event) {
			Event ev = new Event();
			ev.type = SWT.KeyDown;
			ev.keyCode = SWT.PAGE_UP;
			ev.stateMask = SWT.MOD1;
			switcher.handleEvent(ev);
		}

	}

	/**
	 * Adds a launch configuration and saves it unless it conflicts with an existing one;
	 * a conflicting configuration is marked invalid and a warning is shown.
	 */
	public void addLaunchConfiguration(LaunchConfiguration conf) {
		// The new configuration is added to the live list first, and the facade then checks the
		// whole list; -1 means no conflict, so the list is saved and the startups reloaded.
		List confs = super.getLaunchConfigurations().getConfigurations();
		confs.add(conf);
		int index = this.messengerFacade.getConflictConfiguration(confs);
		if (index == -1) {
			try {
				super.getLaunchConfigurations().saveLaunchConfigurations();
				super.getLaunchConfigurations().reloadStartups();
			}
			catch (IOException e) {
				logger.error("Failed to save launch configrations.", e);
				SWTUtils.showError(this.shell, mm.get("SWTMainWindow.failedToSaveLaunchConf"));
			}
		}
		else {
			// The conflicting entry, which can be the new one or an existing one, is marked
			// invalid but stays in the list, and the warning shows its name and protocol.
			LaunchConfiguration config = (LaunchConfiguration) confs.get(index);
			config.setIsValid(false);
			SWTUtils.showWarning(this.shell, mm.get("SWTMainWindow.conflictDetected", new Object[] { config.getName(), config.getProtocol()}));
		}
	}

	public void updateLaunchConfiguration(LaunchConfiguration conf) {
	}

	public void quit() {
		// The flag makes shellClosed run shutdown instead of minimizing.
		explicitlyQuit = true;
		this.shell.close();
	}

	private static void checkEncodingSupported() {
		// Startup stops when the JVM lacks the Windows-31J charset; the exception is built with
		// logging disabled because the logger does not exist yet.
		if (Charset.isSupported("Windows-31J") == false) {
			String s = mm.get("SWTMainWindow.encodingError");
			throw new StartupException(false, s);
		}
	}

	private static void setAwtHeadless() {
		// Runs AWT in headless mode, so any AWT use needs no display connection while SWT owns the
		// UI.
		System.setProperty("java.awt.headless", "true");
	}

	public static void main(String[] args) {
		// Order of startup: environment checks, initialize(), logger, shutdown hook, platform
		// string, first-start wizard, open(), then the event loop.
		long start = System.currentTimeMillis();
		Tool.saveCurrentDir();
		checkAssert();
		setAwtHeadless();

		SWTMainWindow mainWindow = null;
		try {
			checkEncodingSupported();
			mainWindow = new SWTMainWindow();
			mainWindow.initialize();
			// The logger is fetched only after initialize(), so failures before this point find it
			// null.
			logger = Logger.getLogger(SWTMainWindow.class);
			setupShutdownHook(mainWindow);
			logger.info("Shutdown hook is registered.");

			// Stores a string such as "win32.64" that createRestartHelper matches by prefix.
			Os.setPlatform(SWT.getPlatform() + '.' + System.getProperty("sun.arch.data.model"));
			// Runs before open(), so the shell field is still null and the wizard dialog gets a
			// null parent.
			mainWindow.startFirstWizard();
			mainWindow.open();
			logger.info("SWTMainWindow is started: " + (System.currentTimeMillis() - start) + " ms.");

			// UI event loop
			while (mainWindow.shell.isDisposed() == false) {
				// SWTException and SWTError thrown while dispatching are reported and the loop
				// continues; any other throwable leaves the loop and reaches the catch blocks
				// below.
				try {
					if (mainWindow.display.readAndDispatch() == false) {
						mainWindow.display.sleep();
					}
				}
				catch (SWTException e) {
					logger.error("Unexpected UI exception.", e);
					UnexpectedErrorOccured fb = new UnexpectedErrorOccured();
					fb.listen("UnexpectedErrorOccured", e);
				}
				catch (SWTError e) {
					logger.error("Unexpected UI error.", e);
					UnexpectedErrorOccured fb = new UnexpectedErrorOccured();
					fb.listen("UnexpectedErrorOccured", e);
				}
			}
			// The display is disposed only after the shell is disposed and the loop has ended.
			mainWindow.display.dispose();

		}
		catch (StartupException e) {
			// The exception is logged or printed depending on its own flag, and its stack trace is
			// also shown in a dialog.
			if (e.isLoggingEnabled()) {
				Logger logger1 = Logger.getLogger(SWTMainWindow.class);
				logger1.error("Initialization error has occured.", e);
			}
			else {
				e.printStackTrace();
			}
			String message = Tool.getStackTraceString(e);
			showInitializingErrorDialog("Initialization error has occured.\n" + message);
		}
		catch (java.lang.UnsatisfiedLinkError e) {
			// No dialog is shown for a missing native library; the message lists the library path
			// and the class path.
			StringBuffer sb = new StringBuffer("Native library(maybe SWT) not found. ");
			sb.append("java.library.path=");
			sb.append(System.getProperty("java.library.path"));
			sb.append("\n").append(System.getProperty("java.class.path"));
			if (logger != null) {
				logger.fatal(sb, e);
			}
			else {
				e.printStackTrace();
				System.err.println(sb);
			}
		}
		catch (Throwable th) {
			if (logger != null) {
				logger.fatal("Unexpected error occured.", th);
			}
			else {
				th.printStackTrace();
			}

			// Quits the messengers, reports the error, disposes the hotkey bridge and disposes the
			// default display, each step skipped when its object was never created.
			if (mainWindow != null) {
				if (logger != null) {
					logger.debug("Quitting messengers.");
				}
				if (mainWindow.messengerFacade != null) {
					mainWindow.messengerFacade.quit();
				}
			}

			UnexpectedErrorOccured fb = new UnexpectedErrorOccured();
			fb.listen("UnexpectedErrorOccured", th);

			if (mainWindow != null) {
				if (logger != null) {
					logger.debug("Quitting hotkey thread.");
				}
				if (mainWindow.hotkeyEventBridge != null) {
					mainWindow.hotkeyEventBridge.dispose();
				}
			}
			Display.getDefault().dispose();

		}
		finally {
			if (logger != null) {
				logger.info("Set a SWTMainWindow.exit true and exit.");
			}
			// Runs on every exit path from main, after normal end and after every caught error.
			exit = true;
		}
	}

	private static void showInitializingErrorDialog(String message) {
		// The error box is parented to a hidden shell, and both the shell and the display are
		// disposed afterwards.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setVisible(false);
		SWTUtils.showError(shell, message);
		shell.dispose();
		display.dispose();
	}

	/**
	 * On the first start without launch configurations, runs the configuration wizard.
	 */
	private void startFirstWizard() {
		AppPreferences pref = getAppPreferences();
		// Runs only on the first start and only when no launch configuration exists.
		if (pref.isFirsttime() == false) {
			return;
		}
		if (getLaunchConfigurations().getConfigurations().isEmpty() == false) {
			return;
		}

		SWTLaunchConfigEditDialog dialog = new SWTLaunchConfigEditDialog(pref, messengerFacade, this, shell, null);
		// Display.getDefault() is used because the display field is assigned only later, in
		// open().
		Display display = Display.getDefault();

		// Its own event loop keeps main waiting until the wizard's shell is disposed.
		while (dialog.getShell().isDisposed() == false) {

			if (display.readAndDispatch() == false) {
				display.sleep();
			}
		}

		if (getLaunchConfigurations().getConfigurations().isEmpty()) {
			Shell sh = new Shell(display);
			// If the wizard left no configuration, an information message is shown; the message
			// format receives 1 on Mac OS X and 0 elsewhere.
			int os = Os.isMacOSX() ? 1 : 0;
			SWTUtils.showInformation(sh, mm.get("SWTLaunchConfigEditDialog.wizard"), mm.get("SWTLaunchConfigEditDialog.canceledMessage", new Object[] { new Integer(os)}));
			sh.dispose();
		}
	}
}
