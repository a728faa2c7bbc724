package obbebex.swt;
import org.eclipse.swt.widgets.Shell;
import obbebex.*;
public class SWTLaunchConfigEditDialog {
    public interface LaunchConfigCallback {
        void addLaunchConfiguration(LaunchConfiguration conf);
        void updateLaunchConfiguration(LaunchConfiguration conf);
    }
    private Shell shell;
    public SWTLaunchConfigEditDialog(AppPreferences pref, MessengerFacade facade, LaunchConfigCallback callback, Shell parent, LaunchConfiguration conf) { shell = new Shell(); shell.dispose(); }
    public Shell getShell() { return shell; }
}
