package obbebex.swt;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

import obbebex.AppPreferences;
import obbebex.EventBroker;
import obbebex.Events;
import obbebex.Member;
import obbebex.Message;
import obbebex.MessengerFacade;
import obbebex.ServerListener;

/**
 * Hands what the messengers report to the user interface thread: messages and open notices become
 * broker events there, and entries and exits update the members and the send dialog. While
 * transmission is off, as during a restart of the messengers, reports are dropped.
 */
public class SWTServerListener implements ServerListener {
	private final SWTMainWindow main;
	private final EventBroker broker;
	private volatile boolean transmission = true;

	public SWTServerListener(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, EventBroker broker) {
		this.main = main;
		this.broker = broker;
	}

	public void setEventTransmission(boolean transmission) {
		this.transmission = transmission;
	}

	private void runOnUI(Runnable r) {
		if (!transmission) {
			return;
		}
		Display display = Display.getDefault();
		try {
			if (!display.isDisposed()) {
				display.asyncExec(r);
			}
		}
		catch (SWTException e) {
			// the display closed meanwhile: the application is quitting
		}
	}

	private void notifyOnUI(final String eventName, final Object event) {
		runOnUI(new Runnable() {
			public void run() {
				if (transmission) {
					broker.notifyEvent(eventName, event);
				}
			}
		});
	}

	public void onMessage(Message message) {
		notifyOnUI(Events.NewMessageReceived, message);
	}

	public void onOpenNotice(Member opener) {
		notifyOnUI(Events.OpenNoticeReceived, opener);
	}

	public void onMemberEntry(final Member member) {
		runOnUI(new Runnable() {
			public void run() {
				main.members.add(member);
				main.sendDialog.refresh();
			}
		});
	}

	public void onMemberExit(final Member member) {
		runOnUI(new Runnable() {
			public void run() {
				main.members.remove(member);
				main.sendDialog.refresh();
			}
		});
	}
}
