package obbebex.swt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.selnolio.swt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A feedback dialog: an explanation, the editable elements (the comment), the read-only elements
 * listed one per line, and Send and Cancel buttons. send posts every element, form-encoded in
 * UTF-8, in the order they were added.
 */
public class SWTQualityFeedback {

	private Shell shell;
	private Label explanation;
	private Text details;
	private Button sendButton;
	private Button cancelButton;

	/** Element names, and their values: a String, or the Text of an editable element. */
	private List names = new ArrayList();
	private List values = new ArrayList();

	private String sendResponse;

	/**
	 * Builds the dialog; with modal true it blocks the other windows of the application.
	 */
	public void initialize(boolean modal) {
		int style = SWT.DIALOG_TRIM | SWT.RESIZE;
		if (modal) {
			style |= SWT.APPLICATION_MODAL;
		}
		shell = new Shell(Display.getDefault(), style);
		shell.setLayout(new GridLayout());

		explanation = new Label(shell, SWT.WRAP);
		GridData explanationGd = new GridData(SWT.FILL, SWT.TOP, true, false);
		explanationGd.widthHint = 480;
		explanation.setLayoutData(explanationGd);

		details = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData detailsGd = new GridData(SWT.FILL, SWT.FILL, true, true);
		detailsGd.widthHint = 480;
		detailsGd.heightHint = 200;
		details.setLayoutData(detailsGd);

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		sendButton = new Button(buttons, SWT.PUSH);
		sendButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
	}

	public Shell getShell() {
		return shell;
	}

	public void setButtonText(String send, String cancel) {
		sendButton.setText(send);
		cancelButton.setText(cancel);
	}

	public void setExplanation(String text) {
		explanation.setText(text);
	}

	/**
	 * Adds a read-only element.
	 */
	public void addElement(String name, String value) {
		addElement(name, value, true);
	}

	/**
	 * Adds an element; an editable one gets a text field of its own above the read-only list.
	 */
	public void addElement(String name, String value, boolean readOnly) {
		if (value == null) {
			value = "";
		}
		names.add(name);
		if (readOnly) {
			values.add(value);
			StringBuffer sb = new StringBuffer(details.getText());
			if (sb.length() > 0) {
				sb.append(Text.DELIMITER);
			}
			sb.append(name).append(": ").append(value);
			details.setText(sb.toString());
			return;
		}
		Label label = new Label(shell, SWT.NONE);
		label.setText(name);
		label.moveAbove(details);
		Text text = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 480;
		gd.heightHint = text.getLineHeight() * 4;
		text.setLayoutData(gd);
		text.moveAbove(details);
		text.setText(value);
		// Typing replaces a prompt given as the value.
		text.selectAll();
		values.add(text);
	}

	public void addSystemPropertyElement(String key) {
		addElement(key, System.getProperty(key));
	}

	public void addSendButtonListener(SelectionListener listener) {
		sendButton.addSelectionListener(listener);
	}

	public void setSendButtonEnabled(boolean enabled) {
		sendButton.setEnabled(enabled);
	}

	public void open() {
		shell.pack();
		SWTUtils.moveToCenter(shell);
		shell.open();
	}

	/**
	 * Runs the display loop until this dialog is closed.
	 */
	public void doEventLoop() {
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Posts the elements to url; a response other than 200 is an IOException.
	 */
	public void send(String url) throws IOException {
		StringBuffer body = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			Object value = values.get(i);
			String str = (value instanceof Text) ? ((Text) value).getText() : (String) value;
			if (i > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode((String) names.get(i), "UTF-8"))
				.append('=')
				.append(URLEncoder.encode(str, "UTF-8"));
		}
		byte[] data = body.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
			int res = conn.getResponseCode();
			if (res != 200) {
				throw new IOException("HTTP response code=" + res);
			}
			InputStream in = conn.getInputStream();
			try {
				sendResponse = new String(in.readAllBytes(), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * @return the text the server answered to the last successful send
	 */
	public String getSendResponse() {
		return sendResponse;
	}
}
