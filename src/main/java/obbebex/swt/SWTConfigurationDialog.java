package obbebex.swt;
import obbebex.*;
public class SWTConfigurationDialog {
    public SWTConfigurationDialog(SWTMainWindow main, ImageProvider images, MessengerFacade facade, AppPreferences pref, LaunchConfigurations confs) {}
    public void open() {}
}
