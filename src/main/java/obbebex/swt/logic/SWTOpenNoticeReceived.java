package obbebex.swt.logic;
import obbebex.*;
import obbebex.swt.*;
public class SWTOpenNoticeReceived extends AbstractSWTEventListener {
    public SWTOpenNoticeReceived(AppPreferences pref, SWTTaskTray tray) {}
    protected void handleEvent(String eventName, Object event) {}
}
