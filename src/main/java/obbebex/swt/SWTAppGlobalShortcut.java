package obbebex.swt;
import org.eclipse.swt.widgets.*;
import obbebex.EventBroker;
public class SWTAppGlobalShortcut implements Listener {
    public SWTAppGlobalShortcut(EventBroker broker) {}
    public void handleEvent(Event event) {}
}
