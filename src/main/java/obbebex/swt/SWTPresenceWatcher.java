package obbebex.swt;
import org.eclipse.swt.widgets.Display;
import obbebex.EventBroker;
public class SWTPresenceWatcher {
    public SWTPresenceWatcher(Display display, EventBroker broker, int limitMillis) {}
    public void startWatching() {}
}
