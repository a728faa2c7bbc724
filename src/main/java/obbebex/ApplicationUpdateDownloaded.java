/*
 * Handles the event that carries a newer Version by opening SWTUpdateWindow with the main window,
 * parent shell, event broker and application preferences.
 */
package obbebex;

import jp.selnolio.tools.Version;

import org.eclipse.swt.widgets.Shell;

import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTUpdateWindow;
import obbebex.swt.logic.AbstractSWTEventListener;

public class ApplicationUpdateDownloaded extends AbstractSWTEventListener {

	private final Shell parent;
	private final SWTMainWindow main;
	private final EventBroker broker;

	public ApplicationUpdateDownloaded(Shell parent, SWTMainWindow main, EventBroker broker){
		this.parent = parent;
		this.main = main;
		this.broker = broker;
	}

	/**
	 * @see obbebex.swt.logic.AbstractSWTEventListener#handleEvent(java.lang.String, java.lang.Object)
	 */
	protected void	handleEvent(String eventName, Object event){
		// The cast expects a Version payload; any other object throws ClassCastException.
		Version newVersion = (Version)event;
		// アップデートウィンドウを開ける
		SWTUpdateWindow win = new SWTUpdateWindow(main, parent, broker, main.getAppPreferences(), newVersion);
		win.open();
	}

}
