package obbebex.swt;
import obbebex.*;
public class SWTSendDialog implements EventListener {
    public SWTSendDialog(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger, EventBroker broker) {}
    public void reset() {}
    public void saveWindowStatus() {}
    public void listen(String eventName, Object event) {}
}
