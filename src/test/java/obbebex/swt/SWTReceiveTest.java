/*
 * Follows received messages from a peer on loopback: they wait as pending in the main window's
 * storage, the tray shows them, and DisplayWindow or ShowInIndependentWindow opens a window for
 * each. Sealed messages stay hidden until openSealed succeeds, which also sends the sender an open
 * notice. A second test writes and reloads the storage file on its own, and a third shows the open
 * notice as each preference value selects. The send helper builds a message for one member and
 * asserts the peer accepted it.
 */
package obbebex.swt;

import static org.junit.Assert.*;
import static obbebex.swt.MainWindowFixture.*;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Arrays;

import jp.selnolio.tools.Password;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obbebex.AppPreferences;
import obbebex.Destination;
import obbebex.Events;
import obbebex.Member;
import obbebex.Message;
import obbebex.Peer;
import obbebex.swt.logic.SWTOpenNoticeReceived;

/**
 * Receive, display and storage.
 */
public class SWTReceiveTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void send(Peer from, Member to, String text, boolean sealed)
    {
        Message m = new Message();
        m.message = text;
        m.sealed = sealed;
        // The destination is resolved on the sender's side, from the Member it learned through
        // alice's entry.
        m.destinations.add(from.destinationOf(to));
        assertTrue(from.facade.send(m));
    }

    @Test
    public void pendingMessagesDisplayAndSealedOnesOpenWithTheirPassword() throws Exception
    {
        final SWTMainWindow main = start(home(tmp.newFolder(), "alice", 24691, 24692));
        Peer bob = new Peer(tmp.newFolder(), "bob", 24692, 24691).start();
        try {
            AppPreferences pref = pref(main);
            // Alice registers so that bob receives her entry and has a Member to address.
            facade(main).sendRegister();
            Member alice = (Member)bob.next("entry");
            send(bob, alice, "plain", false);
            send(bob, alice, "sealed", true);
            assertTrue(waitFor(new Condition() {
                public boolean holds()
                {
                    return main.savedMessageWindow.getPendingCount() == 2;
                }
            }));
            // The tray is private, so it is read by reflection to check its pending mark.
            Field tray = SWTMainWindow.class.getDeclaredField("tray");
            tray.setAccessible(true);
            SWTTaskTray taskTray = (SWTTaskTray)tray.get(main);
            assertTrue(taskTray.isPending());

            // DisplayWindow moves every pending message into a window, in arrival order, leaving
            // the storage and the tray with nothing pending.
            broker(main).notifyEvent(Events.DisplayWindow, null);
            SWTMessageWindowManager windows = main.getSWTMessageWindowManager();
            assertEquals(2, windows.size());
            assertEquals(0, main.savedMessageWindow.getPendingCount());
            assertFalse(taskTray.isPending());
            assertEquals("plain", SWTMainWindowTest.text(windows.get(0).getShell()).getText());
            SWTMessageWindow sealed = windows.get(1);
            assertFalse(SWTMainWindowTest.text(sealed.getShell()).isVisible());
            // saved while sealed, the storage lists it without its text
            main.savedMessageWindow.addSaved(sealed.getMessage());
            main.savedMessageWindow.show(false);
            Table stored = (Table)field(main.savedMessageWindow, "table");
            assertEquals("", stored.getItem(0).getText(2));
            // No open notice reaches bob while the message stays sealed; next returns null when
            // nothing comes in the short wait.
            assertNull(bob.next("open", 300));
            // With no password protection set, openSealed(null) opens it, shows the text and sends
            // bob the open notice checked next.
            assertTrue(sealed.openSealed(null));
            assertEquals("sealed", SWTMainWindowTest.text(sealed.getShell()).getText());
            assertEquals("alice", ((Member)bob.next("open")).userName);

            // Switching privacy protection to password, with the password kept in Password's
            // stored form, makes the next received message ask for it.
            pref.getProperties().setProperty(AppPreferences.PRIVACY_PROTECTION, AppPreferences.PRIVACY_PROTECTION_PASSWORD);
            pref.getProperties().setProperty(AppPreferences.OPEN_PASSWORD, new Password("secret").getStoredPassword());
            send(bob, alice, "guarded", false);
            assertTrue(waitFor(new Condition() {
                public boolean holds()
                {
                    return main.savedMessageWindow.getPendingCount() == 1;
                }
            }));
            // ShowInIndependentWindow opens the pending message in a top-level shell, the third
            // window in the manager.
            broker(main).notifyEvent(Events.ShowInIndependentWindow, null);
            SWTMessageWindow guarded = windows.get(2);
            assertNull(guarded.getShell().getParent()); // independent of the main window
            // A wrong password leaves the text hidden; only the right one shows it.
            assertFalse(guarded.openSealed("wrong"));
            assertFalse(SWTMainWindowTest.text(guarded.getShell()).isVisible());
            assertTrue(guarded.openSealed("secret"));
            assertEquals("guarded", SWTMainWindowTest.text(guarded.getShell()).getText());
            assertNull(bob.next("open", 300)); // not sealed by its sender: no notice

            // opened again from the storage, the message gets a window with bounds of its own
            stored.select(0);
            // DefaultSelection on the storage table opens the selected saved message, the sealed
            // one, in a fourth window.
            stored.notifyListeners(SWT.DefaultSelection, new Event());
            SWTMessageWindow again = windows.get(3);
            Rectangle first = sealed.getShell().getBounds();
            again.getShell().setLocation(first.x + 200, first.y + 100);
            pump(200);
            // synchMessage copies each shell's position into its own message, so the differing x
            // values show that the two windows do not share one message's bounds.
            sealed.synchMessage();
            again.synchMessage();
            assertEquals(first.x, sealed.getMessage().x);
            assertEquals(again.getShell().getBounds().x, again.getMessage().x);
            assertTrue(again.getMessage().x != first.x);
        } finally {
            // Both messengers are quit in finally so their ports are free for the other tests.
            quit(main);
            bob.facade.quit();
        }
    }

    @Test
    public void storageWritesAndReadsBackPendingAndSavedMessages() throws Exception
    {
        AppPreferences pref = new AppPreferences(tmp.newFolder());
        pref.load();
        // The collaborators other than the preferences are null; the storage reads its file from
        // the preferences' base path when it is built.
        SWTMessageStorage storage = new SWTMessageStorage(null, pref, null, null, null);
        Message received = new Message();
        received.userName = "bob";
        // Markup characters, quotes and a newline exercise the escaping of the written file.
        received.message = "a <b> & \"c\"\nsecond line";
        received.sealed = true;
        received.time = 1234567890L;
        storage.addPending(received);
        Message sent = new Message();
        sent.sent = true;
        sent.message = "to two";
        sent.destinations.add(new Destination("id1", "bob", "hostb", "Bob", "127.0.0.1", 2425, true));
        sent.destinations.add(new Destination("id1", "carol", "hostc", "Carol", "127.0.0.2", 2426, false));
        storage.addSaved(sent);
        storage.write();
        File file = new File(pref.getBasePath(), "storage.xml");
        byte[] written = Files.readAllBytes(file.toPath());

        // A second storage built on the same folder reads the file back at construction.
        SWTMessageStorage read = new SWTMessageStorage(null, pref, null, null, null);
        assertEquals(1, read.getPendingCount());
        // Writing the reloaded storage again must give the same bytes, showing that the round trip
        // loses and reorders nothing.
        read.write();
        assertTrue(Arrays.equals(written, Files.readAllBytes(file.toPath())));
        // takePending hands over the pending messages and empties the list, as the later count of
        // zero shows.
        Message back = (Message)read.takePending().get(0);
        assertEquals(received.message, back.message);
        assertTrue(back.sealed);
        assertEquals(1234567890L, back.time);
        assertEquals(0, read.getPendingCount());

        // A file that cannot be read is set aside, not overwritten.
        Files.write(file.toPath(), "<storage><pending>".getBytes("UTF-8"));
        // Loading it gives no pending messages and leaves a .bak copy of the unreadable file.
        assertEquals(0, new SWTMessageStorage(null, pref, null, null, null).getPendingCount());
        assertTrue(new File(file.getPath() + ".bak").isFile());
    }

    @Test
    public void openNoticeShowsAsThePreferencesSay() throws Exception
    {
        AppPreferences pref = new AppPreferences(tmp.newFolder());
        pref.load();
        Member opener = new Member(new java.net.InetSocketAddress("127.0.0.1", 2425));
        opener.userName = "bob";
        Display display = Display.getDefault();
        // Shells already open are noted first, so that only new ones are counted.
        java.util.List before = Arrays.asList(display.getShells());
        pref.getProperties().setProperty(AppPreferences.OPEN_NOTICE_DISPLAY, Integer.toString(AppPreferences.OPEN_NOTICE_DISPLAY_NONE));
        // With display set to none, the listener opens no shell.
        new SWTOpenNoticeReceived(pref, null).listen(Events.OpenNoticeReceived, opener);
        assertEquals(before.size(), display.getShells().length);

        pref.getProperties().setProperty(AppPreferences.OPEN_NOTICE_DISPLAY, Integer.toString(AppPreferences.OPEN_NOTICE_DISPLAY_BALLOON));
        // With balloon display, exactly one new visible shell appears, and its first label names
        // the opener.
        new SWTOpenNoticeReceived(pref, null).listen(Events.OpenNoticeReceived, opener);
        java.util.List shells = new java.util.ArrayList(Arrays.asList(display.getShells()));
        shells.removeAll(before);
        assertEquals(1, shells.size());
        Shell balloon = (Shell)shells.get(0);
        assertTrue(balloon.isVisible());
        org.eclipse.swt.widgets.Label label = (org.eclipse.swt.widgets.Label)((org.eclipse.swt.widgets.Composite)balloon.getChildren()[0]).getChildren()[0];
        assertTrue(label.getText().startsWith("bob"));
        // clicked twice, the balloon slides out and closes; its auto-hide then finds it gone
        label.notifyListeners(SWT.MouseUp, new Event());
        label.notifyListeners(SWT.MouseUp, new Event());
        // Waits long enough for both the slide-out and the auto-hide timer to run.
        pump(3500);
        assertTrue(balloon.isDisposed());

        // shown again while sliding out, it comes back and stays open
        jp.selnolio.swt.widgets.NotifyWindow w = new jp.selnolio.swt.widgets.NotifyWindow(display, null);
        w.setAutoClose(true);
        new org.eclipse.swt.widgets.Label(w.getComposite(), SWT.NONE).setText("again");
        w.show();
        w.hide();
        w.show();
        pump(1000);
        assertTrue(w.getComposite().getShell().isVisible());
        w.close();
    }
}
