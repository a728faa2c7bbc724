/*
 * Shows a modal slider that sets window transparency and applies each change at once through the
 * setter. The slider holds transparency, the inverse of alpha, so values are converted as 255
 * minus the value in both directions, and the text beside it shows the transparency as a
 * percentage. The constructor builds and opens the dialog immediately.
 */
package obbebex.swt;

import java.text.DecimalFormat;

import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SWTTransparencySettingDialog implements SelectionListener
{
	private static final MessageMap mm = MessageMap.getMessageMap();
	private final Shell parent;
	private Shell shell;
	private Scale scale;
	private Text text;
	/**
	 * Alpha on the 0-255 scale; the slider starts at 255 minus this value.
	 */
	private final int initialAlpha;
	private DecimalFormat format = new DecimalFormat("#0.0%");
	private final TransparencySetter setter;
	
	
	/**
	 * constructor
	 * @param parent
	 * @param setter
	 * @param initialAlpha 0-255
	 */
	public SWTTransparencySettingDialog(Shell parent, TransparencySetter setter, int initialAlpha)
	{
		this.parent = parent;
		this.setter = setter;
		this.initialAlpha = initialAlpha;
		createWidgets();
	}
	
	
	private void createWidgets()
	{
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE);
		shell.setText(mm.get("SWTTransparencySettingDialog.title"));
		shell.setImage(parent.getImage());
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);

		scale = new Scale(shell, SWT.HORIZONTAL);
		scale.setMinimum(0);
		// Capping transparency at 204 keeps the alpha sent to the setter at 51 or more.
		scale.setMaximum(204);
		scale.setSelection(255 - initialAlpha);
		scale.setSize(300, 50);
		scale.setPageIncrement(16);
		scale.addSelectionListener(this);
		GridData scaleData = new GridData();
		scaleData.widthHint = 300;
		scaleData.horizontalAlignment = SWT.CENTER;
		scale.setLayoutData(scaleData);
		
		text = new Text(shell, SWT.RIGHT);
		text.setEditable(false);
		// Must come after text is created, because updateTransparency writes into it.
		updateTransparency(255 - initialAlpha);
		GridData textData = new GridData();
		textData.widthHint = 50;
		textData.horizontalAlignment = SWT.CENTER;
		text.setLayoutData(textData);
		
		shell.pack();
		shell.open();
		scale.setFocus();
	}


	private void updateTransparency(int transparency)
	{
		// The percent pattern multiplies by 100; e.g. 204 gives 0.8, shown as 80.0%, and 0 is
		// shown as 0.0%.
		float f = ((float)transparency) / 255;
		String str = format.format(f);
		text.setText(str);
	}
	
	
	/*
	 * SelectionListener method
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	
	/*
	 * SelectionListener method
	 */
	public void widgetSelected(SelectionEvent e)
	{
		int val = scale.getSelection();
		updateTransparency(val);
		// The slider value is turned back into alpha; e.g. slider 51 sends 204.
		setter.setAlpha(255 - val);
	}

}
