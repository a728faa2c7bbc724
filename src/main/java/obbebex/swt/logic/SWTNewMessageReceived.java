package obbebex.swt.logic;
import obbebex.swt.*;
public class SWTNewMessageReceived extends AbstractSWTEventListener {
    public SWTNewMessageReceived(SWTTaskTray tray, SWTMessageStorage storage) {}
    protected void handleEvent(String eventName, Object event) {}
}
