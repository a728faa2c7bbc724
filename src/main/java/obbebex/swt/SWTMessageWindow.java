package obbebex.swt;
import obbebex.*;
public class SWTMessageWindow implements TransparencySetter {
    public static void openNewMessageWindow(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger, Message replyTo, boolean independent, boolean quote) {}
    public static void openNewStickiesSet(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger) {}
    private Message message = new Message();
    public void synchMessage() {}
    public Message getMessage() { return message; }
    public void setAlpha(int alpha) {}
    public org.eclipse.swt.widgets.Shell getShell() { return null; }
}
