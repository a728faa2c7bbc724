/*
 * Drives the main window's window switcher with synthetic key events over three message windows
 * and checks which one becomes active. MOD1+F6 sent as Selection steps through the manager's list
 * in opening order, and adding MOD2 steps back. MOD1+PAGE_DOWN and MOD1+PAGE_UP sent as KeyDown
 * step by screen position instead, and without MOD1 nothing changes.
 */
package obbebex.swt;

import static org.junit.Assert.*;
import static obbebex.swt.MainWindowFixture.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SWTWindowSwitcherTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only type, keyCode and stateMask are filled, because these are the fields in which the
     * test's events differ.
     */
    private static Event key(int type, int keyCode, int stateMask)
    {
        Event e = new Event();
        e.type = type;
        e.keyCode = keyCode;
        e.stateMask = stateMask;
        return e;
    }

    /**
     * Compares the display's active shell with each window's shell after pump(200). It gives 0 to
     * 2, or -1 when none of the three windows is active.
     */
    private static int active(SWTMessageWindowManager windows)
    {
        pump(200);
        return windows.get(0).getShell() == Display.getDefault().getActiveShell() ? 0
                : windows.get(1).getShell() == Display.getDefault().getActiveShell() ? 1
                : windows.get(2).getShell() == Display.getDefault().getActiveShell() ? 2 : -1;
    }

    @Test
    public void switchesInListOrderAndByPosition() throws Exception
    {
        SWTMainWindow main = start(home(tmp.newFolder(), "alice", 24671, 24672));
        try {
            SWTMessageWindowManager windows = main.getSWTMessageWindowManager();
            for (int i = 0; i < 3; i++) {
                SWTMessageWindow.openNewMessageWindow(main, pref(main), facade(main), logger(main), null, false, false);
            }
            pump(300);
            for (int i = 0; i < 3; i++) {
                assertEquals(new org.eclipse.swt.graphics.Point(300, 250), windows.get(i).getShell().getSize()); // the preference's size
            }
            // Opening order 0, 1, 2; by position (top to bottom) 2, 0, 1.
            windows.get(0).getShell().setLocation(300, 200);
            windows.get(1).getShell().setLocation(300, 400);
            windows.get(2).getShell().setLocation(300, 10);
            windows.get(0).activate();
            assertEquals(0, active(windows));
            SWTWindowSwitcher switcher = main.getWindowSwitcher();
            // Forward in list order: 0 to 1, then 1 to 2.
            switcher.handleEvent(key(SWT.Selection, SWT.F6, SWT.MOD1));
            assertEquals(1, active(windows));
            switcher.handleEvent(key(SWT.Selection, SWT.F6, SWT.MOD1));
            assertEquals(2, active(windows));
            switcher.handleEvent(key(SWT.Selection, SWT.F6, SWT.MOD1));
            assertEquals(0, active(windows)); // wraps around
            switcher.handleEvent(key(SWT.Selection, SWT.F6, SWT.MOD1 | SWT.MOD2));
            // From 0, stepping back wraps around to the last window, 2.
            assertEquals(2, active(windows));

            // By position the order is 2, 0, 1, so from 2 the next window down is 0 and then 1;
            // PAGE_UP from 1 goes back up to 0.
            switcher.handleEvent(key(SWT.KeyDown, SWT.PAGE_DOWN, SWT.MOD1));
            assertEquals(0, active(windows));
            switcher.handleEvent(key(SWT.KeyDown, SWT.PAGE_DOWN, SWT.MOD1));
            assertEquals(1, active(windows));
            switcher.handleEvent(key(SWT.KeyDown, SWT.PAGE_UP, SWT.MOD1));
            assertEquals(0, active(windows));
            switcher.handleEvent(key(SWT.KeyDown, SWT.PAGE_DOWN, 0)); // no Ctrl: nothing
            assertEquals(0, active(windows));
        } finally {
            quit(main);
        }
    }
}
