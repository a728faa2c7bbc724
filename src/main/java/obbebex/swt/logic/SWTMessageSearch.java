package obbebex.swt.logic;
import org.eclipse.swt.widgets.Shell;
import obbebex.*;
import obbebex.swt.*;
public class SWTMessageSearch extends AbstractSWTEventListener {
    public SWTMessageSearch(SWTMainWindow main, Shell shell, AppPreferences pref, SWTMessageWindowManager manager, EventBroker broker) {}
    public void saveWindowStatus() {}
    protected void handleEvent(String eventName, Object event) {}
}
