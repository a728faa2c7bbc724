package obbebex.swt;
import org.eclipse.swt.widgets.Shell;
import obbebex.*;
public class SWTAbsenceDialog {
    public SWTAbsenceDialog(Shell shell, MessengerFacade facade, AppPreferences pref, boolean atStartup) {}
}
