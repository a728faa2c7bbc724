/*
 * Makes message windows fully opaque while they have focus and restores their own alpha when focus
 * leaves. As a shell listener it looks up the activated or deactivated shell in the message window
 * manager and ignores shells the manager does not return.
 */
package obbebex.swt;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class SWTTransparencyCanceller extends ShellAdapter
{
    private final SWTMessageWindowManager desktopMessages;

    public SWTTransparencyCanceller(SWTMessageWindowManager desktopMessages)
    {
        this.desktopMessages = desktopMessages;
    }
    
    public void shellActivated(ShellEvent e)
    {
        Shell sh = getShell(e.widget);
        if (sh == null) return;
        SWTMessageWindow mw = desktopMessages.get(sh);
        if (mw == null) return;
        // Windows whose message alpha is already 255 are left as they are.
        if (mw.getMessage().alpha < 255) sh.setAlpha(255);
    }
    
    public void shellDeactivated(ShellEvent e)
    {
        Shell sh = getShell(e.widget);
        if (sh == null) return;
        SWTMessageWindow mw = desktopMessages.get(sh);
        if (mw == null) return;
        if (mw.getMessage().alpha < 255) sh.setAlpha(mw.getMessage().alpha);
    }
    
    /**
     * Accepts a Text, whose shell is used, or a Shell itself; any other widget, or a disposed one,
     * yields null.
     */
    private Shell getShell(Widget widget)
    {
        Shell sh = null;
        if (widget instanceof Text)
        {
            Text text = (Text)widget;
            if (text.isDisposed()) return null;
            sh = text.getShell();
        }
        else if (widget instanceof Shell)
        {
            sh = (Shell)widget;
        }
        if (sh == null || sh.isDisposed()) return null;
        return sh;
    }
}
