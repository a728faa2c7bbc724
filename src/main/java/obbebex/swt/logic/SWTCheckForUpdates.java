package obbebex.swt.logic;
import obbebex.*;
public class SWTCheckForUpdates implements EventListener {
    public SWTCheckForUpdates(AppPreferences pref, ServerListener listener, EventBroker broker) {}
    public void scheduleVersionCheck() {}
    public void listen(String eventName, Object event) {}
}
