package obbebex.swt.logic;
import obbebex.*;
import obbebex.swt.*;
public class SWTOpenNewStickiesSet extends AbstractSWTEventListener {
    public SWTOpenNewStickiesSet(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger) {}
    protected void handleEvent(String eventName, Object event) {}
}
