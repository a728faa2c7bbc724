package obbebex.swt;
import org.eclipse.swt.widgets.Shell;
public interface SWTMessageWindowManager {
    int size();
    SWTMessageWindow get(int index);
    SWTMessageWindow get(Shell shell);
    void add(SWTMessageWindow window);
    void remove(SWTMessageWindow window);
}
