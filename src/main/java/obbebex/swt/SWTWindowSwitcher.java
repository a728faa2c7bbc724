package obbebex.swt;
import org.eclipse.swt.widgets.*;
public class SWTWindowSwitcher implements Listener {
    public SWTWindowSwitcher(SWTMessageWindowManager manager) {}
    public void handleEvent(Event event) {}
}
