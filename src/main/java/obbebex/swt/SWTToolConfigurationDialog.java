/*
 * Edits one tool's command, arguments and working folder in a modal dialog, reading and writing
 * them in a shared Properties object under keys built from a prefix. The constructor only stores
 * its inputs, and each call to open builds a fresh shell and control creator, so the editors show
 * the current property values. The OK handler asks the creator to save its edits back into the
 * properties before closing, while Cancel closes without saving. A main method opens the dialog
 * from a small test window.
 */
package obbebex.swt;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;

public class SWTToolConfigurationDialog
{
	private static final MessageMap mm = MessageMap.getMessageMap();
	private Shell shell;
	private final Shell parent;
	private final String dialogTitle;
	/**
	 * Rows handed unchanged to the argument text box when open builds it.
	 */
	private String[][] menuData;
	private final Properties prop;
	private final String propPrefix;
	/**
	 * Replaced on every open; the OK handler uses the one from the latest open, so it can only
	 * work after open has run.
	 */
	private SWTControlCreator creator;

	
	/*
	 * Test Configuration Dialog
	 */
	public static void main(String[] args)
	{
		Display display = Display.getDefault();
		Shell sh = new Shell(display);
		sh.setLayout(new FillLayout());
		
		String[][] data = {{"test1", "value1"}, {"test2", "value2"}};
		// Properties built over d see the three values through lookups, but start with no entries
		// of their own.
		Properties d = new Properties();
		d.setProperty(AppPreferences.getToolCommandProperty("prefix"),       "explorer");
		d.setProperty(AppPreferences.getToolParameterProperty("prefix"),     "/select,");
		d.setProperty(AppPreferences.getToolWorkingFolderProperty("prefix"), "");
		final Properties prop = new Properties(d);
		final SWTToolConfigurationDialog dialog = new SWTToolConfigurationDialog(sh, "Dialog Title", prop, "prefix", data);
		Button b = new Button(sh, SWT.PUSH);
		b.setText("open");
		b.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				dialog.open();
			}
		});

		Button b2 = new Button(sh, SWT.PUSH);
		b2.setText("print");
		b2.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// entrySet lists only entries stored directly in prop, not the defaults held in d,
				// so before any save this prints nothing.
				for (Iterator entries = prop.entrySet().iterator(); entries.hasNext(); )
				{
					Map.Entry entry = (Map.Entry)entries.next();
					System.out.println(entry.getKey() + "=" + entry.getValue());
				}
			}
		});
		
		sh.pack();
		sh.open();
		while (!sh.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		display.dispose();
	}

	
	/*
	 * Constructor
	 */
	public SWTToolConfigurationDialog(Shell parent, String dialogTitle, Properties prop, String propPrefix, String[][] menuData)
	{
		this.parent = parent;
		this.dialogTitle = dialogTitle;
		this.prop = prop;
		this.propPrefix = propPrefix;
		this.menuData = menuData;
	}
	
	
	/**
	 * <p>create dialog and open</p>
	 */
	public void open()
	{
		// A new modal shell is made on each call, and it blocks input to the application's other
		// windows until it closes.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setImage(parent.getImage());
		shell.setText(dialogTitle);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		shell.setLayout(layout);
		
		Actions actions = new Actions();
		creator = new SWTControlCreator(prop);
		creator.setParent(shell);
		
		// File filter names and extensions are looked up by the operating system's name, so each
		// platform can offer its own executable types.
		String[] filterNames = mm.getArray(
				"SWTToolConfigurationDialog.filterNames." + Os.getName());
		String[] filterExtentions = mm.getArray(
				"SWTToolConfigurationDialog.filterExtentions." + Os.getName());
		// All three editors use keys derived from propPrefix; with the prefix "prefix" they match
		// the keys set up in the test main.
		creator.createFileSelector(AppPreferences.getToolCommandProperty(propPrefix), 
				mm.get("SWTToolConfigurationDialog.executableFile"), 
				"", null, 
				filterNames, filterExtentions, true);
		creator.createAssistedTextBox(
				AppPreferences.getToolParameterProperty(propPrefix), 
				mm.get("SWTToolConfigurationDialog.commandlineArgs"), 
				"", 
				menuData);
		creator.createDirectorySelector(
				AppPreferences.getToolWorkingFolderProperty(propPrefix), 
				mm.get("SWTToolConfigurationDialog.workingFolder"), 
				"", null, true, true);
		
		// The button row spans both grid columns and sits at the bottom right, grabbing extra
		// vertical space so it stays below the editors when the shell grows.
		Composite composite = new Composite(shell, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.END;
		gd.verticalAlignment = SWT.BOTTOM;
		gd.grabExcessVerticalSpace = true;
		composite.setLayoutData(gd);
		GridLayout buttonGridLayout = new GridLayout(2, true);
		buttonGridLayout.marginRight  = 0;
		buttonGridLayout.marginLeft   = 0;
		buttonGridLayout.marginTop    = 0;
		buttonGridLayout.marginBottom = 0;
		composite.setLayout(buttonGridLayout);
		
		// Button order follows the platform's dismissal alignment: LEFT puts OK first, otherwise
		// Cancel comes first. OK is the default button in both orders.
		if (Display.getDefault().getDismissalAlignment() == SWT.LEFT)
		{
			createButton(actions, composite, "doButtonOK",    "SWTToolConfigurationDialog.ok", true);
			createButton(actions, composite, "doButtonCancel", "SWTToolConfigurationDialog.cancel", false);
		}
		else
		{
			createButton(actions, composite, "doButtonCancel", "SWTToolConfigurationDialog.cancel", false);
			createButton(actions, composite, "doButtonOK",    "SWTToolConfigurationDialog.ok", true);
		}
		
		// Packing first measures the natural height, which becomes the minimum height, and then
		// the width is set to 400.
		shell.pack();
		Point shellSize = shell.getSize();
		shell.setMinimumSize(SWT.DEFAULT, shellSize.y);
		shell.setSize(400, SWT.DEFAULT);
		SWTUtils.moveToCenter(shell);
		shell.open();
	}
	/**
	 * Adds one push button to the row, labels it from the message map, ties its selection to the
	 * Actions method named by methodName and, when defaultButton is true, makes it the shell's
	 * default button so Enter activates it.
	 */
	private void createButton(Actions actions, Composite composite, String methodName, String key, boolean defaultButton)
	{
		Button button = new Button(composite, SWT.PUSH);
		button.setText(mm.get(key));
		actions.register(button, methodName);
		button.addSelectionListener(actions);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		button.setLayoutData(gd);
		if (defaultButton)
		{
			shell.setDefaultButton(button);
		}
	}

	public class Actions extends ListenerDelegate
	{
		protected void handleException(Exception e)
		{
		}
		public void doButtonOK(SelectionEvent ev)
		{
			// Properties are written only on OK; Cancel closes with the edits discarded.
			creator.saveProperties();
			shell.close();
		}
		public void doButtonCancel(SelectionEvent ev)
		{
			shell.close();
		}
	}
}
