/*
 * Starts, quits and restarts the main window against temporary home folders: once with no
 * configuration, so the first-run wizard appears, and once configured, with a peer on loopback
 * that reports entry and exit. Private steps are reached by reflection through the fixture's
 * invoke. Modal windows block the calling thread, so they are answered from Display timers that
 * run inside their event loops. The last test drives the presence watcher on its own through a
 * fresh event broker.
 */
package obbebex.swt;

import static org.junit.Assert.*;
import static obbebex.swt.MainWindowFixture.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obbebex.AppPreferences;
import obbebex.BaseMain;
import obbebex.EventBrokerImpl;
import obbebex.Events;
import obbebex.Member;
import obbebex.Peer;

/**
 * The start, the quit and the next start of the main window, run as its main method runs them.
 */
public class SWTMainWindowTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstStartMakesItsFoldersAndAsksForAConfiguration() throws Exception
    {
        File home = tmp.newFolder();
        // initialize alone lays out the home folder before any launch configuration exists.
        SWTMainWindow main = initialize(home);
        assertTrue(new File(home, ".obbebex/launch").isDirectory());
        assertTrue(new File(home, ".obbebex/migemo").isDirectory());
        assertTrue(new File(home, ".obbebex/log4j.properties").isFile());

        // The wizard, a top-level window, is answered with OK and a port of our own.
        Display.getDefault().timerExec(500, new Runnable() {
            public void run()
            {
                Shell[] shells = Display.getDefault().getShells();
                for (int i = 0; i < shells.length; i++) {
                    // Only a top-level shell with the wizard's title is answered, and each Spinner
                    // among its direct children gets port 24661, which the test later finds taken.
                    if (shells[i].getText().equals("Launch configuration") && shells[i].getParent() == null) {
                        org.eclipse.swt.widgets.Control[] c = shells[i].getChildren();
                        for (int j = 0; j < c.length; j++) {
                            if (c[j] instanceof org.eclipse.swt.widgets.Spinner) {
                                ((org.eclipse.swt.widgets.Spinner)c[j]).setSelection(24661);
                            }
                        }
                        // Firing Selection on the default button acts as pressing OK and ends the
                        // wizard's modal loop, so startFirstWizard returns.
                        shells[i].getDefaultButton().notifyListeners(SWT.Selection, new Event());
                    }
                }
            }
        });
        invoke(SWTMainWindow.class, main, "startFirstWizard");
        assertEquals(1, ((obbebex.LaunchConfigurations)invoke(BaseMain.class, main, "getLaunchConfigurations")).getConfigurations().size());

        invoke(SWTMainWindow.class, main, "open");
        // Gives the messenger of the new configuration time to bind its port before the checks.
        pump(300);
        // With no user name of its own, the new configuration shows the login name in the title.
        assertEquals(System.getProperty("user.name") + " - Obbebex", main.getShell().getText());
        try {
            // Binding the same UDP port must fail; a socket that binds means the messenger is not
            // running.
            new java.net.DatagramSocket(24661).close();
            fail("the messenger of the new configuration holds its port");
        } catch (java.net.SocketException e) {
            // started
        }
        quit(main);
        // One file in the launch folder means the wizard's configuration was stored, and the
        // properties file is written by quit.
        assertEquals(1, new File(home, ".obbebex/launch").list().length);
        assertTrue(new File(home, ".obbebex/obbebex.properties").isFile());
    }

    @Test
    public void quitSavesWhatTheNextStartReadsBack() throws Exception
    {
        File home = home(tmp.newFolder(), "alice", 24663, 24664);
        // Bob's ports mirror alice's, so each sends to the port the other listens on.
        Peer bob = new Peer(tmp.newFolder(), "bob", 24664, 24663).start();
        try {
            SWTMainWindow main = start(home);
            assertEquals("alice(dev) - Obbebex", main.getShell().getText());
            assertEquals("alice", ((Member)bob.next("entry")).userName);
            // The window is moved and a draft opened before quitting, so the restart can show that
            // both came back.
            main.getShell().setLocation(120, 130);
            broker(main).notifyEvent(Events.OpenBlankMessageWindow, null);
            SWTMessageWindow window = main.getSWTMessageWindowManager().get(0);
            text(window.getShell()).setText("draft kept on the desktop");
            quit(main);
            assertTrue(main.getShell().isDisposed());
            assertEquals("alice", ((Member)bob.next("exit")).userName);
            // The storage is read as raw UTF-8 text, which is enough to find the draft without
            // parsing it.
            String storage = new String(Files.readAllBytes(new File(home, ".obbebex/storage.xml").toPath()), "UTF-8");
            assertTrue(storage.indexOf("draft kept on the desktop") != -1);

            final SWTMainWindow again = start(home);
            AppPreferences pref = pref(again);
            assertEquals(120, pref.getMainWindowLeft());
            assertEquals(120, again.getShell().getLocation().x);
            // Message windows are restored after start returns, so the check polls instead of
            // asserting at once.
            assertTrue(waitFor(new Condition() {
                public boolean holds()
                {
                    return again.getSWTMessageWindowManager().size() == 1;
                }
            }));
            assertEquals("draft kept on the desktop", text(again.getSWTMessageWindowManager().get(0).getShell()).getText());
            quit(again);
        } finally {
            // Bob is quit in finally so his ports are freed even when an assertion fails.
            bob.facade.quit();
        }
    }

    /**
     * Returns the first Text that find reaches in the shell; the other test classes use it to read
     * a message window's body.
     */
    static Text text(Shell shell)
    {
        return (Text)find(shell, Text.class, null);
    }

    @Test
    public void presenceWatcherRaisesAbsenceAndItsEnd() throws Exception
    {
        final java.util.List events = new java.util.ArrayList();
        EventBrokerImpl broker = new EventBrokerImpl();
        obbebex.EventListener record = new obbebex.EventListener() {
            public void listen(String eventName, Object event)
            {
                events.add(eventName);
            }
        };
        broker.addListener(Events.StartAutoAbsence, record);
        broker.addListener(Events.EndAutoAbsence, record);
        Display display = Display.getDefault();
        // With no input given, the watcher raises StartAutoAbsence within waitFor's wait.
        new SWTPresenceWatcher(display, broker, 200).startWatching();
        assertTrue(waitFor(new Condition() {
            public boolean holds()
            {
                return events.size() == 1;
            }
        }));
        assertEquals(Events.StartAutoAbsence, events.get(0));
        Shell shell = new Shell(display);
        // A synthetic KeyDown counts as input, and EndAutoAbsence is read right after with no
        // pump, so the watcher raises it during notifyListeners or dispose.
        shell.notifyListeners(SWT.KeyDown, new Event());
        shell.dispose();
        assertEquals(Events.EndAutoAbsence, events.get(1));
        pump(100);
        assertEquals(2, events.size()); // input just now: not absent again yet
    }
}
