package obbebex.swt.logic;
import obbebex.swt.SWTMainWindow;
public class SWTFocusMainWindow extends AbstractSWTEventListener {
    public SWTFocusMainWindow(SWTMainWindow main) {}
    protected void handleEvent(String eventName, Object event) {}
}
