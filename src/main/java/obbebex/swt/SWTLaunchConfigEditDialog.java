/*
 * Builds a modal or top-level window for creating or editing a launch configuration. The form
 * works on a separate Properties copy, `edited`, rather than on the configuration itself. Most
 * fields come from SWTControlCreator over `edited`; the protocol combo and port spinner are built
 * directly, with combo item i standing for signatures[i]. On OK, Actions checks the fields, saves
 * their values into `edited`, copies them into the target configuration, disposes the shell and
 * then calls the callback. Cancel only disposes the shell.
 */
package obbebex.swt;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import obbebex.AppPreferences;
import obbebex.CollectableControl;
import obbebex.LaunchConfiguration;
import obbebex.MessengerFacade;
import obbebex.Protocol;
import obbebex.denki.DenkiYohouClient;

/**
 * Edits one launch configuration, or makes a new one. The dialog opens at once; OK hands a new
 * configuration to addLaunchConfiguration and an edited one to updateLaunchConfiguration of the
 * callback. With no parent it is a top-level window, the wizard of the first start.
 */
public class SWTLaunchConfigEditDialog
{
	private static final MessageMap mm = MessageMap.getMessageMap();

	/**
	 * Receives the configuration the dialog made or edited.
	 */
	public interface LaunchConfigCallback
	{
		void addLaunchConfiguration(LaunchConfiguration conf);

		void updateLaunchConfiguration(LaunchConfiguration conf);
	}

	private final MessengerFacade facade;
	private final LaunchConfigCallback callback;
	private final LaunchConfiguration conf;
	/** The values being edited, written back to the configuration on OK. */
	private final Properties edited = new Properties();
	/**
	 * Installed messenger signatures, read once at construction; a combo selection index is also
	 * an index into this array.
	 */
	private final String[] signatures;
	private final Shell shell;
	private final SWTControlCreator creator;
	private Combo protocolCombo;
	private Spinner portSpinner;

	/**
	 * A null conf means a new configuration. For an existing one, its properties are copied into
	 * `edited` with putAll, so nothing reaches conf until OK.
	 */
	public SWTLaunchConfigEditDialog(AppPreferences pref, MessengerFacade facade, LaunchConfigCallback callback, Shell parent, LaunchConfiguration conf)
	{
		this.facade = facade;
		this.callback = callback;
		this.conf = conf;
		this.signatures = facade.getInstalledMessengerSignatures();
		if (conf != null)
		{
			edited.putAll(conf.getProperties());
		}

		// Without a parent the window is top-level and not modal; with one it blocks the
		// application and takes the parent's icon.
		if (parent == null)
		{
			shell = new Shell(Display.getDefault(), SWT.DIALOG_TRIM | SWT.RESIZE);
		}
		else
		{
			shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
			shell.setImage(parent.getImage());
		}
		shell.setText(mm.get((parent == null) ? "SWTLaunchConfigEditDialog.wizard" : "SWTLaunchConfigEditDialog.title"));
		shell.setLayout(new GridLayout(2, false));

		// The creator is given `edited`; doButtonOK calls checkProperties and saveProperties on it
		// before reading `edited`.
		creator = new SWTControlCreator(edited);
		creator.setParent(shell);
		creator.setWidthHint(360);
		if (parent == null)
		{
			creator.createLabel(mm.get("SWTLaunchConfigEditDialog.welcome"));
		}
		creator.createText(LaunchConfiguration.NAME, mm.get("SWTLaunchConfigEditDialog.name"), mm.get("SWTLaunchConfigEditDialog.defaultName"), true, null);
		createProtocolAndPort();
		creator.createCheckBox(LaunchConfiguration.STARTUP, mm.get("SWTLaunchConfigEditDialog.startup"), true);
		creator.createBroadcastGroup(LaunchConfiguration.USE_DEFAULT_BROADCAST, LaunchConfiguration.BROADCAST,
				LaunchConfiguration.LIMITED_BROADCAST, LaunchConfiguration.DIRECTED_BROADCAST);
		// The forecast URL field appears only when the facade returns a protocol for the
		// DenkiYohouClient signature.
		if (facade.getProtocol(new DenkiYohouClient().getProtocol().signature) != null)
		{
			creator.createText(DenkiYohouClient.URL_PROPERTY, mm.get("SWTLaunchConfigEditDialog.forecastUrl"), "", false, null);
		}
		createButtons();

		// Packing first gives the shell its final size, which the centering uses.
		shell.pack();
		SWTUtils.moveToCenter(shell);
		shell.open();
	}

	public Shell getShell()
	{
		return shell;
	}

	/**
	 * The port follows the chosen protocol's default until the user changes it.
	 */
	private void createProtocolAndPort()
	{
		new Label(shell, SWT.NULL).setText(mm.get("SWTLaunchConfigEditDialog.protocol"));
		protocolCombo = new Combo(shell, SWT.READ_ONLY);
		// The stored protocol is used, else the first installed signature, else an empty string
		// that matches no item and leaves the combo unselected.
		String current = edited.getProperty(LaunchConfiguration.PROTOCOL, (signatures.length == 0) ? "" : signatures[0]);
		for (int i = 0; i < signatures.length; i++)
		{
			protocolCombo.add(facade.getProtocol(signatures[i]).name);
			// A stored signature that is no longer installed matches nothing, so the selection
			// index stays -1.
			if (signatures[i].equals(current))
			{
				protocolCombo.select(i);
			}
		}

		new Label(shell, SWT.NULL).setText(mm.get("SWTLaunchConfigEditDialog.port"));
		portSpinner = new Spinner(shell, SWT.BORDER);
		portSpinner.setMinimum(0);
		portSpinner.setMaximum(65535);
		int index = protocolCombo.getSelectionIndex();
		// With no selection the default port is 0.
		int defaultPort = (index == -1) ? 0 : facade.getProtocol(signatures[index]).defaultPort;
		// A new configuration starts at the protocol's default port; an existing one keeps its
		// stored port, read through a LaunchConfiguration built on the edited values.
		portSpinner.setSelection((conf == null) ? defaultPort : new LaunchConfiguration(edited).getPort());

		protocolCombo.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Every protocol change resets the port to that protocol's default, replacing any
				// port typed before; choosing index 1 sets signatures[1]'s default port.
				portSpinner.setSelection(facade.getProtocol(signatures[protocolCombo.getSelectionIndex()]).defaultPort);
			}
		});
	}

	private void createButtons()
	{
		// The button row spans both grid columns at the right end; its two equal-width columns
		// give OK and Cancel the same width.
		Composite composite = new Composite(shell, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.END;
		composite.setLayoutData(gd);
		composite.setLayout(new GridLayout(2, true));
		Actions actions = new Actions();
		Button ok = new Button(composite, SWT.PUSH);
		ok.setText(mm.get("SWTLaunchConfigEditDialog.ok"));
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The string names the Actions method below that handles this button.
		actions.registerAndAddListener(ok, "doButtonOK");
		Button cancel = new Button(composite, SWT.PUSH);
		cancel.setText(mm.get("SWTLaunchConfigEditDialog.cancel"));
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		actions.registerAndAddListener(cancel, "doButtonCancel");
		// Enter in the dialog presses OK.
		shell.setDefaultButton(ok);
	}

	public class Actions extends ListenerDelegate
	{
		/**
		 * Errors passed here are shown over the dialog as the exception's string form.
		 */
		protected void handleException(Exception e)
		{
			SWTUtils.showError(shell, String.valueOf(e));
		}

		/**
		 * The field checks come first and focus the failing control. The protocol must be chosen
		 * next. Only then is anything written to `edited`.
		 */
		public void doButtonOK(SelectionEvent e)
		{
			CollectableControl failed = creator.checkProperties();
			if (failed != null)
			{
				SWTUtils.showError(shell, failed.getReason());
				failed.setFocus();
				return;
			}
			// The index is -1 when no messenger is installed or the stored signature is not
			// installed.
			if (protocolCombo.getSelectionIndex() == -1)
			{
				SWTUtils.showError(shell, mm.get("SWTLaunchConfigEditDialog.chooseProtocol"));
				return;
			}
			creator.saveProperties();
			// The protocol is stored as its signature, not its shown name, and the port as a
			// decimal string.
			edited.setProperty(LaunchConfiguration.PROTOCOL, signatures[protocolCombo.getSelectionIndex()]);
			edited.setProperty(LaunchConfiguration.PORT, Integer.toString(portSpinner.getSelection()));

			// An existing configuration is changed in place, and its keys that are absent from
			// `edited` stay. The ID key is never copied, so a target's own ID is kept.
			LaunchConfiguration target = (conf == null) ? new LaunchConfiguration() : conf;
			for (Iterator it = edited.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				if (!entry.getKey().equals(LaunchConfiguration.ID))
				{
					target.getProperties().put(entry.getKey(), entry.getValue());
				}
			}
			target.setIsValid(true);
			// The shell is gone before the callback runs.
			shell.dispose();
			if (conf == null)
			{
				callback.addLaunchConfiguration(target);
			}
			else
			{
				callback.updateLaunchConfiguration(target);
			}
		}

		public void doButtonCancel(SelectionEvent e)
		{
			shell.dispose();
		}
	}
}
