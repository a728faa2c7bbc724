package obbebex.swt.logic;
import obbebex.*;
import obbebex.swt.*;
public class SWTDisplayWindow extends AbstractSWTEventListener {
    public SWTDisplayWindow(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, SWTMessageStorage storage, SWTTaskTray tray, MessageLogger logger) {}
    protected void handleEvent(String eventName, Object event) {}
}
