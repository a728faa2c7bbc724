package obbebex.swt;
import org.eclipse.swt.widgets.Shell;
public class SWTPasswordChangeDialog {
    private String password = "";
    public SWTPasswordChangeDialog(Shell parent, String title) {}
    public void setPassword(String stored) { password = stored; }
    public void open() {}
    public String getPassword() { return password; }
}
