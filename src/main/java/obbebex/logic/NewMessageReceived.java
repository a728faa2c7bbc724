package obbebex.logic;
import obbebex.*;
import obbebex.swt.SWTMessageStorage;
public class NewMessageReceived implements EventListener {
    public NewMessageReceived(AppPreferences pref, MessageLogger logger, SWTMessageStorage storage, SoundPlayer player, MessengerFacade facade) {}
    public void listen(String eventName, Object event) {}
}
