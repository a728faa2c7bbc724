/*
 * Sends a filled-in quality feedback form when its send button is pressed and tells the user how
 * it went. A button click comes in through widgetSelected, which calls send with dialogs allowed;
 * other code can call send directly and suppress the dialogs. The send button is disabled for the
 * whole attempt and turned back on only when sending fails.
 */
package obbebex.swt.logic;

import java.io.IOException;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import obbebex.swt.SWTQualityFeedback;

public class SWTQualityFeedbackSendAction extends SelectionAdapter {

	private static final Logger logger = Logger.getLogger(SWTQualityFeedbackSendAction.class);
	private static final MessageMap mm = MessageMap.getMessageMap();

	private SWTQualityFeedback feedback;

	private static final String FEEDBACK_URL = "http://feedback-server.example/qualityfeedback/feedback.cgi";

	/**
	 * When true, the thank-you and sorry texts both get an extra message appended saying the
	 * application will quit after the dialog closes.
	 */
	private boolean warnQuit;

	public SWTQualityFeedbackSendAction(SWTQualityFeedback feedback, boolean warnQuit) {
		this.feedback = feedback;
		this.warnQuit = warnQuit;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		send(false);
	}

	/**
	 * When doNotShowAnyDialogs is true, the only visible trace of the outcome is the log entry.
	 */
	public void send(boolean doNotShowAnyDialogs) {
		try {
			// The button is disabled before sending so the same form cannot be sent twice while a
			// send is running. On success it stays disabled.
			this.feedback.setSendButtonEnabled(false);
			this.feedback.send(FEEDBACK_URL);
			logger.info(this.feedback.getSendResponse());
			if (!doNotShowAnyDialogs) {
				String msg = mm.get("SWTQualityFeedbackSendAction.thankYou");
				if (warnQuit) {
					msg += mm.get("SWTQualityFeedbackSendAction.applicationWillQuitAfterClose");
				}
				SWTUtils.showInformation(
						this.feedback.getShell(),
						mm.get("SWTQualityFeedbackSendAction.transferComplete"),
						msg
				);
			}
		} catch (IOException ex) {
			logger.error("Failed to send quality feedback.", ex);
			if (!doNotShowAnyDialogs) {
				String msg = mm.get("SWTQualityFeedbackSendAction.sorry");
				if (warnQuit) {
					msg += mm.get("SWTQualityFeedbackSendAction.applicationWillQuitAfterClose");
				}
				SWTUtils.showInformation(
						this.feedback.getShell(),
						mm.get("SWTQualityFeedbackSendAction.failedToSend.title"),
						msg
				);
			}
			// Only a failed send (an IOException) re-enables the button, so the user can try
			// again.
			this.feedback.setSendButtonEnabled(true);
		}
	}



}
