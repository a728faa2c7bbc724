/*
 * Edits the preferences through a Properties table kept apart from the live one: open() builds it
 * with copyPreferences(), keeps a snapshot of it in original, and hands it to one
 * SWTControlCreator per tab page. On OK every creator checks its controls before any saves, then
 * storeChanges() writes back only the keys that differ from the snapshot, and
 * messengerSettingsChanged() decides whether the messengers need a restart. The restartMessengers
 * flag is set by OK and by the launch configuration actions, and the dispose listener reads it
 * when the shell goes away, so the restart runs at most once per dialog. open() must run before
 * any other member, since it creates shell, folder, copy and original.
 */
package obbebex.swt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.PropertiesUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import obbebex.AppPreferences;
import obbebex.CollectableControl;
import obbebex.LaunchConfiguration;
import obbebex.LaunchConfigurations;
import obbebex.MessengerFacade;
import obbebex.StringControlChecker;

/**
 * The preferences: pages of controls over a copy of the preferences, and a page of the launch
 * configurations. OK checks the controls, stores the copy into the preferences, saves them and
 * applies them to the main window; Cancel leaves the preferences as they were. Launch
 * configurations are saved as soon as they are added, edited or removed, and the messengers are
 * restarted with them when the dialog closes, whichever button closes it.
 */
public class SWTConfigurationDialog {
	private static final MessageMap mm = MessageMap.getMessageMap();
	private static final Logger logger = Logger.getLogger(SWTConfigurationDialog.class);

	/**
	 * Byte limits of the user and group names in an IP Messenger packet, whose text is Windows-31J.
	 */
	private static final String NAME_ENCODING = "Windows-31J";
	/**
	 * Used with NAME_ENCODING by the checkers of both the user name and the group name fields.
	 */
	private static final int NAME_LIMIT = 50;

	/** The preferences the messengers announce or send with: a change restarts them. */
	private static final String[] MESSENGER_KEYS = {
		AppPreferences.USER_NAME,
		AppPreferences.GROUP_NAME,
		AppPreferences.BROADCAST,
		AppPreferences.LIMITED_BROADCAST,
		AppPreferences.DIRECTED_BROADCAST };

	private final SWTMainWindow main;
	private final ImageProvider images;
	private final MessengerFacade facade;
	private final AppPreferences pref;
	private final LaunchConfigurations confs;

	/** The values being edited. */
	private Properties copy;
	/** The values of the copy when the dialog opened, to find what OK changes. */
	private Properties original;

	private Shell shell;
	private TabFolder folder;
	/** One creator per page, in page order. */
	private final List creators = new ArrayList();
	private org.eclipse.swt.widgets.List launchList;
	/**
	 * Raised by OK when a messenger setting changed and by every launch configuration change, and
	 * never cleared; only the dispose listener set up in open() reads it.
	 */
	private boolean restartMessengers;

	/**
	 * Only stores its collaborators; no widget or table exists until open() runs.
	 */
	public SWTConfigurationDialog(SWTMainWindow main, ImageProvider images, MessengerFacade facade, AppPreferences pref, LaunchConfigurations confs) {
		this.main = main;
		this.images = images;
		this.facade = facade;
		this.pref = pref;
		this.confs = confs;
	}

	/**
	 * Builds and shows the dialog, and returns at once.
	 */
	public void open() {
		// The copy must exist before the pages are built, because createPage hands it to each new
		// creator.
		copy = copyPreferences();
		original = new Properties();
		// Hashtable.putAll copies only the entries stored in copy, not its defaults table, so the
		// snapshot holds exactly what copy held at opening, taken before any control can write
		// into it.
		original.putAll(copy);

		shell = new Shell(main.getShell(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setImage(images.getImage("preference.gif"));
		shell.setText(mm.get("SWTConfigurationDialog.title"));
		shell.setLayout(new GridLayout());

		folder = new TabFolder(shell, SWT.TOP);
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The order of these calls fixes each creator's index in creators, which is also its tab
		// index; doButtonOK relies on that to show the page of a refused control.
		createUserPage();
		createNetworkPage();
		createMessagePage();
		createPrivacyPage();
		createSoundAndLogPage();
		createApplicationPage();
		createHotkeyPage();
		createLaunchConfigurationPage();

		// A stored index outside 0 to itemCount - 1, such as 8 or 9 with the eight pages built
		// above, is ignored and the first page stays selected.
		int index = pref.getLastPreferenceTabIndex();
		if (0 <= index && index < folder.getItemCount()) {
			folder.setSelection(index);
		}
		folder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The tab is remembered on every switch rather than on OK, so it is kept even when
				// the dialog is cancelled.
				pref.setLastPreferenceTabIndex(folder.getSelectionIndex());
			}
		});

		Label note = new Label(shell, SWT.WRAP);
		note.setText(mm.get("SWTConfigurationDialog.note"));
		GridData noteData = new GridData(GridData.FILL_HORIZONTAL);
		noteData.widthHint = 300;
		note.setLayoutData(noteData);
		createButtons();

		// Listening for dispose, not for the buttons, covers OK, Cancel and closing by the window
		// frame alike.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (restartMessengers) {
					main.restartMessengers();
				}
			}
		});

		shell.pack();
		// Centred on the monitor: the main window is far smaller than the dialog.
		Rectangle area = main.getShell().getMonitor().getClientArea();
		Point size = shell.getSize();
		// Math.max keeps the top-left corner inside the area when the dialog is larger: an area of
		// width 1280 at x 0 and a dialog 1400 wide give x 0, not -60.
		shell.setLocation(area.x + Math.max(0, (area.width - size.x) / 2), area.y + Math.max(0, (area.height - size.y) / 2));
		shell.open();
	}

	/**
	 * A table with the bundled defaults behind it and the stored entries in it. The messenger
	 * settings are put in it as they are in force, so that an untouched control keeps its value
	 * (the broadcast controls have defaults of their own) and compares equal on OK.
	 */
	private Properties copyPreferences() {
		Properties defaults;
		try {
			// On an IOException the table is built with no defaults behind it, and the dialog
			// still opens.
			defaults = PropertiesUtils.getPropertiesFromResource("/obbebex_default.properties", null);
		}
		catch (IOException e) {
			logger.warn("Could not read the default preferences.", e);
			defaults = null;
		}
		Properties p = new Properties(defaults);
		// The stored entries must go in before the setProperty calls below, or they would
		// overwrite the values in force that those calls put in.
		p.putAll(pref.getProperties());
		p.setProperty(AppPreferences.USER_NAME, pref.getUserName());
		p.setProperty(AppPreferences.GROUP_NAME, pref.getGroupName());
		PropertiesUtils.setBoolean(p, AppPreferences.LIMITED_BROADCAST, pref.getLimitedBroadcast());
		PropertiesUtils.setBoolean(p, AppPreferences.DIRECTED_BROADCAST, pref.getDirectedBroadcast());
		return p;
	}

	/**
	 * Each page is a two-column grid with its own creator over the shared copy, so all pages write
	 * into one table; the creator is appended last, which is what currentCreator() relies on.
	 */
	private Composite createPage(String key) {
		TabItem item = new TabItem(folder, SWT.NULL);
		item.setText(mm.get(key));
		Composite page = new Composite(folder, SWT.NULL);
		page.setLayout(new GridLayout(2, false));
		item.setControl(page);

		SWTControlCreator creator = new SWTControlCreator(copy);
		creator.setParent(page);
		creator.setWidthHint(420);
		creators.add(creator);
		return page;
	}

	private SWTControlCreator currentCreator() {
		// Meaningful only right after createPage, as it returns the most recently added creator;
		// with no creator yet, get(-1) throws.
		return (SWTControlCreator) creators.get(creators.size() - 1);
	}

	private void createUserPage() {
		createPage("SWTConfigurationDialog.page.user");
		SWTControlCreator c = currentCreator();
		c.createText(AppPreferences.USER_NAME, mm.get("SWTConfigurationDialog.userName"), pref.getUserName(), true, new StringControlChecker(NAME_ENCODING, NAME_LIMIT));
		c.createText(AppPreferences.GROUP_NAME, mm.get("SWTConfigurationDialog.groupName"), pref.getGroupName(), true, new StringControlChecker(NAME_ENCODING, NAME_LIMIT));
		c.createSeparator();
		c.createCheckBox(AppPreferences.IS_ABSENCE_AT_STARTUP, mm.get("SWTConfigurationDialog.absenceAtStartup"), pref.isAbsenceAtStartup());
		c.createCheckBox(AppPreferences.AUTO_ABSENCE, mm.get("SWTConfigurationDialog.autoAbsence"), pref.useAutoAbsence());
		// 24 * 60 * 60 is 86400 seconds, one day.
		c.createSpinner(AppPreferences.AUTO_ABSENCE_LIMIT_SEC, mm.get("SWTConfigurationDialog.autoAbsenceLimit"), pref.getAutoAbsenceLimit(), false, 60, 24 * 60 * 60, 60);
	}

	private void createNetworkPage() {
		createPage("SWTConfigurationDialog.page.network");
		SWTControlCreator c = currentCreator();
		c.createLabel(mm.get("SWTConfigurationDialog.broadcastNote"));
		// Only keys are passed; the limited and directed settings come from the copy, where
		// copyPreferences put the values in force.
		c.createBroadcastGroup(AppPreferences.BROADCAST, AppPreferences.LIMITED_BROADCAST, AppPreferences.DIRECTED_BROADCAST);
		c.createSpinner(AppPreferences.CHECK_FOR_UPDATES, mm.get("SWTConfigurationDialog.checkForUpdates"), pref.getCheckForUpdatesDays(), false, 0, 365, 1);
	}

	private void createMessagePage() {
		createPage("SWTConfigurationDialog.page.message");
		SWTControlCreator c = currentCreator();
		c.createSquare(AppPreferences.MESSAGE_WIDTH, pref.getMessageWidth(), AppPreferences.MESSAGE_HEIGHT, pref.getMessageHeight(), mm.get("SWTConfigurationDialog.messageSize"));
		c.createCheckBox(AppPreferences.USE_INDEPENDENT_MESSAGE_WINDOW, mm.get("SWTConfigurationDialog.independentWindow"), pref.getUseIndependentMessageWindow());
		c.createText(AppPreferences.QUOTE, mm.get("SWTConfigurationDialog.quote"), pref.getQuoteString(), true, null);
		c.createCheckBox(AppPreferences.NEVER_SEND_EMPTY_MESSAGE, mm.get("SWTConfigurationDialog.neverSendEmpty"), pref.getNeverSendEmptyMessage());
		c.createCheckBox(AppPreferences.SAVE_SENT_MESSAGE, mm.get("SWTConfigurationDialog.saveSent"), pref.getSaveSentMessage());
		c.createCheckBox(AppPreferences.SAVE_RECEIVED_MESSAGE, mm.get("SWTConfigurationDialog.saveReceived"), pref.getSaveReceivedMessage());
		c.createCheckBox(AppPreferences.CANCEL_TRANSPARENCY_ON_FOCUS, mm.get("SWTConfigurationDialog.cancelTransparency"), pref.getCancelTransParencyOnFocus());
		c.createSeparator();
		c.createCheckBox(AppPreferences.USE_CUSTOM_FONT_IN_SIMPLE_MESSAGE, mm.get("SWTConfigurationDialog.useCustomFont"), pref.useCustomFontInSimpleMessage());
		c.createFontDialogButton(AppPreferences.FONT_IN_SIMPLE_MESSAGE, mm.get("SWTConfigurationDialog.font"));
	}

	private void createPrivacyPage() {
		createPage("SWTConfigurationDialog.page.privacy");
		SWTControlCreator c = currentCreator();
		c.createRadioButton(AppPreferences.PRIVACY_PROTECTION, mm.get("SWTConfigurationDialog.privacy"),
				mm.getArray("SWTConfigurationDialog.privacy.values"),
				new String[] { AppPreferences.PRIVACY_PROTECTION_NONE, AppPreferences.PRIVACY_PROTECTION_SEALED, AppPreferences.PRIVACY_PROTECTION_PASSWORD },
				pref.getPrivacyProtectionLevel());
		c.createPasswordBox(AppPreferences.OPEN_PASSWORD, mm.get("SWTConfigurationDialog.openPassword"), mm.get("SWTConfigurationDialog.openPassword.title"));
		// The notice constants and the current value are both turned into decimal strings, so the
		// choices and the value have the same form.
		c.createRadioButton(AppPreferences.OPEN_NOTICE_DISPLAY, mm.get("SWTConfigurationDialog.openNotice"),
				mm.getArray("SWTConfigurationDialog.openNotice.values"),
				new String[] {
					Integer.toString(AppPreferences.OPEN_NOTICE_DISPLAY_BALLOON),
					Integer.toString(AppPreferences.OPEN_NOTICE_DISPLAY_ALERT),
					Integer.toString(AppPreferences.OPEN_NOTICE_DISPLAY_NONE) },
				Integer.toString(pref.getOpenNoticeDisplay()));
	}

	private void createSoundAndLogPage() {
		createPage("SWTConfigurationDialog.page.soundAndLog");
		SWTControlCreator c = currentCreator();
		c.createRadioButton(AppPreferences.PLAY_SOUND, mm.get("SWTConfigurationDialog.sound"),
				mm.getArray("SWTConfigurationDialog.sound.values"), new String[] { "0", "beep", "sound" }, pref.getPlaySound());
		c.createFileSelector(AppPreferences.SOUND_URL, mm.get("SWTConfigurationDialog.soundFile"), pref.getSoundUrl(), null,
				mm.getArray("SWTConfigurationDialog.soundFile.filterNames"), mm.getArray("SWTConfigurationDialog.soundFile.filterExtensions"), true);
		c.createSeparator();
		c.createCheckBox(AppPreferences.MESSAGE_LOG_ENABLED, mm.get("SWTConfigurationDialog.logEnabled"), pref.getLogEnabled());
		c.createFileSelector(AppPreferences.MESSAGE_LOG_PATH, mm.get("SWTConfigurationDialog.logPath"), pref.getMessageLogPath(), null, null, null, true);
		c.createCheckBox(AppPreferences.MESSAGE_LOG_UTF8, mm.get("SWTConfigurationDialog.logUtf8"), pref.isUtf8MessageLog());
		c.createFileSelector(AppPreferences.LOG_VIEWER, mm.get("SWTConfigurationDialog.logViewer"), pref.getLogViewerPath(), null, null, null, true);
	}

	private void createApplicationPage() {
		createPage("SWTConfigurationDialog.page.application");
		SWTControlCreator c = currentCreator();
		c.createCheckBox(AppPreferences.ICONIFY_INSTEDOF_QUITTING, mm.get("SWTConfigurationDialog.iconifyInsteadOfQuitting"), pref.iconifyInstedOfQuitting());
		c.createCheckBox(AppPreferences.IS_MINIMIZED_AT_STARTUP, mm.get("SWTConfigurationDialog.minimizedAtStartup"), pref.isMinimizedAtStartup());
		c.createCheckBox(AppPreferences.USE_MIGEMO_IN_DESKTOP_SEARCH, mm.get("SWTConfigurationDialog.migemoInDesktopSearch"), pref.getUseMigemoInDesktopSearch());
		c.createSeparator();
		// Each row pairs a menu label with the token text %f, %d or %%; both tool configurators
		// get the same rows.
		String[][] menuData = {
			{ mm.get("SWTConfigurationDialog.tool.file"), "%f" },
			{ mm.get("SWTConfigurationDialog.tool.folder"), "%d" },
			{ mm.get("SWTConfigurationDialog.tool.percent"), "%%" } };
		c.createToolConfigurator(AppPreferences.FILE_MANAGER_FOLDER, "", "", "", mm.get("SWTConfigurationDialog.tool.openFolder"), menuData);
		c.createToolConfigurator(AppPreferences.FILE_MANAGER_CONTAINING_FOLDER, "", "", "", mm.get("SWTConfigurationDialog.tool.openContainingFolder"), menuData);
	}

	private void createHotkeyPage() {
		createPage("SWTConfigurationDialog.page.hotkey");
		SWTControlCreator c = currentCreator();
		c.createLabel(mm.get("SWTConfigurationDialog.hotkeyNote"));
		c.createKeyCombinationSelector(AppPreferences.HOTKEY_DISPLAYWINDOW, "", mm.get("SWTConfigurationDialog.hotkey.displayWindow"));
		c.createKeyCombinationSelector(AppPreferences.HOTKEY_SHOW_IN_INDEPENDENT_WINDOW, "", mm.get("SWTConfigurationDialog.hotkey.showInIndependentWindow"));
		c.createKeyCombinationSelector(AppPreferences.HOTKEY_OPENBLANKMESSAGEWINDOW, "", mm.get("SWTConfigurationDialog.hotkey.openBlankMessageWindow"));
		c.createKeyCombinationSelector(AppPreferences.HOTKEY_OPENBLANKINDEPENDENTMESSAGEWINDOW, "", mm.get("SWTConfigurationDialog.hotkey.openBlankIndependentMessageWindow"));
		c.createKeyCombinationSelector(AppPreferences.HOTKEY_OPENLOGVIEWER, "", mm.get("SWTConfigurationDialog.hotkey.openLogViewer"));
	}

	private void createLaunchConfigurationPage() {
		Composite page = createPage("SWTConfigurationDialog.page.launch");
		// When the policy forbids editing, the list and its three buttons are disabled, no
		// double-click listener is added, and a note spanning both columns is shown instead.
		boolean editable = pref.getPolicy().canEditLaunchConfiguration();

		// Qualified in full because java.util.List is imported for the creators.
		launchList = new org.eclipse.swt.widgets.List(page, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(GridData.FILL_BOTH);
		// Tall enough for eight rows.
		listData.heightHint = launchList.getItemHeight() * 8;
		launchList.setLayoutData(listData);
		refreshLaunchList();

		Composite buttons = new Composite(page, SWT.NULL);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		buttons.setLayout(new GridLayout());
		LaunchActions actions = new LaunchActions();
		createButton(actions, buttons, "SWTConfigurationDialog.launch.add", "doButtonAdd").setEnabled(editable);
		createButton(actions, buttons, "SWTConfigurationDialog.launch.edit", "doButtonEdit").setEnabled(editable);
		createButton(actions, buttons, "SWTConfigurationDialog.launch.remove", "doButtonRemove").setEnabled(editable);
		launchList.setEnabled(editable);
		if (editable) {
			launchList.addSelectionListener(new SelectionAdapter() {
				// Double-clicking or pressing Enter on an entry opens it as the Edit button does.
				public void widgetDefaultSelected(SelectionEvent e) {
					edit();
				}
			});
		}
		else {
			Label label = new Label(page, SWT.WRAP);
			label.setText(mm.get("SWTConfigurationDialog.launch.notEditable"));
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			label.setLayoutData(gd);
		}
	}

	/**
	 * Rebuilds the list in the order of getConfigurations(), so a list index is also an index into
	 * that list, as edit() and doButtonRemove() require; an invalid configuration shows its text
	 * inside the launch.invalid message.
	 */
	private void refreshLaunchList() {
		launchList.removeAll();
		for (Iterator it = confs.getConfigurations().iterator(); it.hasNext();) {
			LaunchConfiguration conf = (LaunchConfiguration) it.next();
			String text = conf.toString();
			if (conf.isValid() == false) {
				text = mm.get("SWTConfigurationDialog.launch.invalid", new Object[] { text });
			}
			launchList.add(text);
		}
	}

	private void edit() {
		int index = launchList.getSelectionIndex();
		// -1 means no entry is selected, and then nothing happens.
		if (index == -1) {
			return;
		}
		LaunchConfiguration conf = (LaunchConfiguration) confs.getConfigurations().get(index);
		// The dialog gets the configuration object itself; the callback then saves it.
		new SWTLaunchConfigEditDialog(pref, facade, new LaunchConfigCallbackImpl(), shell, conf);
	}

	/**
	 * Saves the launch configurations after an edit or a removal, and marks the messengers for a
	 * restart.
	 */
	private void saveLaunchConfigurations() {
		// A failed save is reported, but the steps after it still run, so the startups are
		// reloaded, the restart is marked and the list shows the configurations held in memory.
		try {
			confs.saveLaunchConfigurations();
		}
		catch (IOException e) {
			logger.error("Failed to save launch configurations.", e);
			showError(mm.get("SWTMainWindow.failedToSaveLaunchConf"));
		}
		confs.reloadStartups();
		restartMessengers = true;
		refreshLaunchList();
	}

	private class LaunchConfigCallbackImpl implements SWTLaunchConfigEditDialog.LaunchConfigCallback {
		public void addLaunchConfiguration(LaunchConfiguration conf) {
			// Adding is handed to the main window rather than to saveLaunchConfigurations; here
			// only the restart is marked and the list rebuilt.
			main.addLaunchConfiguration(conf);
			restartMessengers = true;
			refreshLaunchList();
		}

		/**
		 * The edited configuration may now repeat the protocol and port of another: the first
		 * such configuration is turned off, as when one is added.
		 */
		public void updateLaunchConfiguration(LaunchConfiguration conf) {
			List list = confs.getConfigurations();
			int index = facade.getConflictConfiguration(list);
			// -1 means no conflict; otherwise the conflicting configuration is turned off before
			// the save, so it is written invalid and the refreshed list marks it so.
			if (index != -1) {
				LaunchConfiguration config = (LaunchConfiguration) list.get(index);
				config.setIsValid(false);
				SWTUtils.showWarning(shell, mm.get("SWTMainWindow.conflictDetected", new Object[] { config.getName(), config.getProtocol() }));
			}
			saveLaunchConfigurations();
		}
	}

	public class LaunchActions extends ListenerDelegate {
		protected void handleException(Exception e) {
			logger.error("Launch configuration action failed.", e);
			showError(String.valueOf(e));
		}

		public void doButtonAdd(SelectionEvent e) {
			// A null configuration opens the editor for a new one, which comes back through
			// addLaunchConfiguration.
			new SWTLaunchConfigEditDialog(pref, facade, new LaunchConfigCallbackImpl(), shell, null);
		}

		public void doButtonEdit(SelectionEvent e) {
			edit();
		}

		public void doButtonRemove(SelectionEvent e) {
			int index = launchList.getSelectionIndex();
			if (index == -1) {
				return;
			}
			LaunchConfiguration conf = (LaunchConfiguration) confs.getConfigurations().get(index);
			// Declining the confirmation, which names the configuration, leaves the list and the
			// file as they were.
			if (SWTUtils.showConfirm(shell, mm.get("SWTConfigurationDialog.title"), mm.get("SWTConfigurationDialog.launch.confirmRemove", new Object[] { conf.getName() })) == false) {
				return;
			}
			// Removing from the list that confs holds before saving means the save writes the list
			// without it.
			confs.getConfigurations().remove(index);
			saveLaunchConfigurations();
		}
	}

	private void createButtons() {
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		composite.setLayout(new GridLayout(2, true));
		Actions actions = new Actions();
		Button ok = createButton(actions, composite, "SWTConfigurationDialog.ok", "doButtonOK");
		createButton(actions, composite, "SWTConfigurationDialog.cancel", "doButtonCancel");
		// The default button makes Enter press OK.
		shell.setDefaultButton(ok);
	}

	/**
	 * Takes any ListenerDelegate, so both Actions and LaunchActions build their buttons here;
	 * methodName is registered with the delegate for that button.
	 */
	private Button createButton(ListenerDelegate actions, Composite parent, String key, String methodName) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(mm.get(key));
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		actions.registerAndAddListener(button, methodName);
		return button;
	}

	/**
	 * Shows the reason a value is refused, or why saving failed.
	 */
	void showError(String message) {
		SWTUtils.showError(shell, message);
	}

	/**
	 * Stores into the preferences what the copy changed: entries it dropped are removed, entries
	 * it added or altered are set. Entries the dialog left alone keep any value written meanwhile.
	 */
	private void storeChanges() {
		// Keys that only the defaults table of copy holds are not visited by keySet or entrySet,
		// so a default the user never touched is not written. Example: original {a=1, b=2} and
		// copy {a=1, c=3} remove b, put c=3 and leave a, so a value written into the live table
		// while the dialog was open survives.
		Properties live = pref.getProperties();
		for (Iterator it = original.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			if (copy.containsKey(key) == false) {
				live.remove(key);
			}
		}
		for (Iterator it = copy.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getValue().equals(original.get(entry.getKey())) == false) {
				live.put(entry.getKey(), entry.getValue());
			}
		}
	}

	private boolean messengerSettingsChanged() {
		for (int i = 0; i < MESSENGER_KEYS.length; i++) {
			// The empty fallback lets a missing key compare as an empty string instead of null;
			// the first differing key ends the loop with true.
			String before = original.getProperty(MESSENGER_KEYS[i], "");
			String after = copy.getProperty(MESSENGER_KEYS[i], "");
			if (before.equals(after) == false) {
				return true;
			}
		}
		return false;
	}

	public class Actions extends ListenerDelegate {
		protected void handleException(Exception e) {
			logger.error("Preference action failed.", e);
			showError(String.valueOf(e));
		}

		/**
		 * A refused value keeps the dialog open on the page of its control.
		 */
		public void doButtonOK(SelectionEvent e) {
			// All pages are checked before any is saved, so a refusal on any page saves nothing;
			// the search stops at the first page, in page order, with a refused control.
			for (int i = 0; i < creators.size(); i++) {
				CollectableControl failed = ((SWTControlCreator) creators.get(i)).checkProperties();
				if (failed != null) {
					// i is both the creator's index and the tab index, as the pages were built in
					// that order.
					folder.setSelection(i);
					showError(failed.getReason());
					failed.setFocus();
					return;
				}
			}
			// Each creator writes its controls back into the copy it was built with, and only then
			// can storeChanges compare the copy with original.
			for (int i = 0; i < creators.size(); i++) {
				((SWTControlCreator) creators.get(i)).saveProperties();
			}
			storeChanges();
			// The flag is only ever raised here, so a launch configuration change made earlier
			// still leads to a restart.
			if (messengerSettingsChanged()) {
				restartMessengers = true;
			}
			// A failed save is reported, but the live preferences already hold the changes, and
			// the dialog still applies them and closes.
			try {
				pref.save();
			}
			catch (IOException ex) {
				logger.error("Failed to save the preferences.", ex);
				showError(mm.get("SWTMainWindow.failedToSavePreference"));
			}
			// Called after storeChanges, so the main window is updated only once the preferences
			// hold the new values.
			main.setWindowTitle();
			main.setupHotkeys();
			// Disposing runs the listener from open(), which restarts the messengers if the flag
			// is set.
			shell.dispose();
		}

		/**
		 * The copy is dropped, but launch configuration changes are already saved, and a restart
		 * they marked still runs on dispose.
		 */
		public void doButtonCancel(SelectionEvent e) {
			shell.dispose();
		}
	}
}
