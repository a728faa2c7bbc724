package obbebex.swt.logic;
import obbebex.swt.SWTMainWindow;
public class SWTMinimizeAllWindows extends AbstractSWTEventListener {
    public SWTMinimizeAllWindows(SWTMainWindow main) {}
    protected void handleEvent(String eventName, Object event) {}
}
