package obbebex.swt;
import java.io.IOException;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Shell;
public class SWTQualityFeedback {
    private Shell shell;
    public void initialize(boolean b) { shell = new Shell(); }
    public Shell getShell() { return shell; }
    public void setButtonText(String send, String cancel) {}
    public void setExplanation(String text) {}
    public void addElement(String name, String value) {}
    public void addElement(String name, String value, boolean readOnly) {}
    public void addSystemPropertyElement(String key) {}
    public void addSendButtonListener(SelectionListener l) {}
    public void setSendButtonEnabled(boolean b) {}
    public void open() {}
    public void doEventLoop() {}
    public void send(String url) throws IOException {}
    public String getSendResponse() { return null; }
}
