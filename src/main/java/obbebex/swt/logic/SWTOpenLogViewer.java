package obbebex.swt.logic;
import obbebex.swt.SWTMainWindow;
public class SWTOpenLogViewer extends AbstractSWTEventListener {
    public SWTOpenLogViewer(SWTMainWindow main) {}
    protected void handleEvent(String eventName, Object event) {}
}
