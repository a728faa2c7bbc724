/*
 * Handles a fatal error event by logging the Throwable and building a quality feedback window
 * about it. The window holds a free-text comment field plus details about the application, the
 * build, the stack trace, SWT, the locale, memory, the operating system, the network and the Java
 * runtime. A send action with warnQuit set is attached to the window, and then the window is
 * opened. In the development stage the report is also sent at once without any dialogs. Finally
 * the window's event loop is run.
 */
package obbebex.swt.logic;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;
import jp.selnolio.tools.Version;

import org.eclipse.swt.SWT;

import obbebex.swt.SWTQualityFeedback;

public class UnexpectedErrorOccured extends AbstractSWTEventListener {

	private static final Logger logger = Logger.getLogger(UnexpectedErrorOccured.class);
	private static final MessageMap mm = MessageMap.getMessageMap();

	/**
	 * The order of the addElement calls below is the order in which the elements are added to the
	 * form.
	 */
	protected void handleEvent(String eventName, Object event) {
		// event must be the Throwable that was raised. Any other type fails this cast before
		// anything is logged.
		Throwable t = (Throwable)event;
		logger.fatal("Unexpected error occured.", t);

		String trace = Tool.getStackTraceString(t);

		SWTQualityFeedback feedback = new SWTQualityFeedback();
		feedback.initialize(true);
		feedback.getShell().setText(mm.get("UnexpectedErrorOccured.qualityFeedback"));

		feedback.setButtonText(mm.get("UnexpectedErrorOccured.send"), mm.get("UnexpectedErrorOccured.cancel"));
		feedback.setExplanation(mm.get("UnexpectedErrorOccured.explanation"));
		feedback.addElement(mm.get("UnexpectedErrorOccured.comment"), mm.get("UnexpectedErrorOccured.pleaseWriteIn"), false);

		feedback.addElement("Application", mm.get("BaseMain.appName"));

		Version v = Version.loadFromResource();
		feedback.addElement("Build number", v.getBuildNumberStr());
		feedback.addElement("Version", v.getVersionText());
		feedback.addElement("Stage", v.getStage());
		feedback.addElement("Stack trace", trace);

		feedback.addElement("SWT Version", Integer.toString(SWT.getVersion()));
		feedback.addElement("SWT Platform", SWT.getPlatform());

		feedback.addSystemPropertyElement("user.language");
		feedback.addSystemPropertyElement("user.country");
		feedback.addSystemPropertyElement("user.variant");

		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		// The used figure is total minus free. For example, a total of 268435456 and a free amount
		// of 67108864 give 201326592. That value is stored under the label "Committed Memory".
		long used = total - free;
		feedback.addElement("Total Memory", Long.toString(total)); //$NON-NLS-1$
		feedback.addElement("Free Memory", Long.toString(free)); //$NON-NLS-1$
		feedback.addElement("Committed Memory", Long.toString(used)); //$NON-NLS-1$

		feedback.addSystemPropertyElement("os.name");
		feedback.addSystemPropertyElement("os.version");
		feedback.addSystemPropertyElement("os.arch");
		feedback.addSystemPropertyElement("sun.os.patch.level");
		feedback.addSystemPropertyElement("sun.arch.data.model");
		feedback.addElement("ip version", Integer.toString(InetAddressUtils.getIpVersion()));

		feedback.addSystemPropertyElement("java.version");
		feedback.addSystemPropertyElement("java.runtime.name");
		feedback.addSystemPropertyElement("java.runtime.version");
		feedback.addSystemPropertyElement("java.vm.vendor");
		feedback.addSystemPropertyElement("java.vm.name");
		feedback.addSystemPropertyElement("java.vm.info");
		feedback.addSystemPropertyElement("java.home");
		feedback.addSystemPropertyElement("java.library.path");

		// Passing true makes both the success message and the failure message tell the user that
		// the application will quit after the dialog closes.
		SWTQualityFeedbackSendAction action = new SWTQualityFeedbackSendAction(feedback, true);
		feedback.addSendButtonListener(action);

		// All shells are enabled before the feedback window is opened.
		SWTUtils.enableAllShells();
		feedback.open();
		// This automatic send runs after open and before the event loop starts. It passes true, so
		// no information dialogs are shown for it.
		if (v.isDevelopmentStage()) {
			action.send(true);
		}
		feedback.doEventLoop();

	}

}
