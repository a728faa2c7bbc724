package obbebex.swt.logic;
import obbebex.*;
import obbebex.swt.*;
public class SWTOpenBlankMessageWindow extends AbstractSWTEventListener {
    public SWTOpenBlankMessageWindow(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger) {}
    protected void handleEvent(String eventName, Object event) {}
}
