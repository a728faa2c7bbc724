package obbebex.swt;
import org.eclipse.swt.widgets.*;
import obbebex.*;
public class SWTTaskTray {
    public SWTTaskTray(EventBroker broker, Display display, Shell shell, Menu menu, boolean hasPending) {}
    public void setPending(boolean pending) {}
    public void dispose() {}
}
