/*
 * Sends a message window's text through the send dialog to a peer on loopback and checks what bob
 * receives. A press with nobody chosen and one with empty text, under the never-send-empty
 * preference, deliver nothing and leave the window open, while a sealed send arrives sealed and
 * closes the window. Reply windows quote the original unless it is still sealed, and they send
 * straight from their menu. pressSend calls the dialog's private actions by reflection and
 * schedules an Escape to dismiss a refusal's message box.
 */
package obbebex.swt;

import static org.junit.Assert.*;
import static obbebex.swt.MainWindowFixture.*;

import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obbebex.AppPreferences;
import obbebex.Events;
import obbebex.Message;
import obbebex.Peer;

/**
 * Compose and send: a message window's text goes through the send dialog to a peer on loopback.
 */
public class SWTSendDialogTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Presses the dialog's Send as a user does; a refusal's message box is answered with Escape.
     */
    private static void pressSend(SWTSendDialog dialog) throws Exception
    {
        final Display display = Display.getDefault();
        // Posted through the display as a real key press, the Escape reaches the modal box that
        // blocks doSend; after a send that opens no box, it goes to whatever has focus.
        display.timerExec(700, new Runnable() {
            public void run()
            {
                Event e = new Event();
                e.type = SWT.KeyDown;
                e.keyCode = SWT.ESC;
                e.character = SWT.ESC;
                display.post(e);
                e.type = SWT.KeyUp;
                display.post(e);
            }
        });
        Object actions = field(dialog, "actions");
        // doSend is looked up on the actions object's own class and called with a null event.
        Method send = actions.getClass().getMethod("doSend", new Class[] { org.eclipse.swt.events.SelectionEvent.class });
        send.invoke(actions, new Object[] { null });
        // The pump outlasts the 700 timer, so the Escape has run before the next step.
        pump(800);
    }

    @Test
    public void windowTextReachesTheChosenMemberAndRefusalsSendNothing() throws Exception
    {
        Peer bob = new Peer(tmp.newFolder(), "bob", 24682, 24681).start();
        final SWTMainWindow main = start(home(tmp.newFolder(), "alice", 24681, 24682));
        try {
            AppPreferences pref = pref(main);
            // Turns on the refusal of empty messages that the second press checks.
            pref.getProperties().setProperty(AppPreferences.NEVER_SEND_EMPTY_MESSAGE, "1");
            bob.facade.sendRegister();
            // Alice must list bob as a member before the dialog can offer him.
            assertTrue(waitFor(new Condition() {
                public boolean holds()
                {
                    return main.members.getUniqueMembers().size() == 1;
                }
            }));
            broker(main).notifyEvent(Events.OpenBlankMessageWindow, null);
            SWTMessageWindow window = main.getSWTMessageWindowManager().get(0);
            // the caret stays in the text while the new window is laid out at its menu bar's height
            org.eclipse.swt.widgets.Text typed = SWTMainWindowTest.text(window.getShell());
            assertTrue(typed.isFocusControl());
            org.eclipse.swt.graphics.Point size = window.getShell().getSize();
            // Squeezing the shell to a height of 25 and laying it out again must not move the
            // focus out of the text.
            window.getShell().setSize(size.x, 25);
            window.getShell().layout(true, true);
            assertTrue(typed.isFocusControl());
            window.getShell().setSize(size);
            SWTSendDialog dialog = main.sendDialog;
            dialog.open(window);
            Table table = (Table)field(dialog, "table");
            assertEquals(1, table.getItemCount());
            assertEquals("bob", table.getItem(0).getText(0));
            final Table rows = table;
            // Absent members are drawn grey, and bob's absence must reach this row while the
            // dialog stays open.
            final org.eclipse.swt.graphics.Color grey = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
            assertFalse(grey.equals(rows.getItem(0).getForeground()));
            bob.facade.setAbsence(true);
            assertTrue(waitFor(new Condition() {
                public boolean holds()
                {
                    return grey.equals(rows.getItem(0).getForeground());
                }
            }));

            pressSend(dialog); // nobody chosen
            table.select(0);
            pressSend(dialog); // empty text
            // Neither refusal sends anything, and the window survives for the next try.
            assertNull(bob.next("message", 300));
            assertFalse(window.getShell().isDisposed());

            SWTMainWindowTest.text(window.getShell()).setText("lunch at noon?");
            ((org.eclipse.swt.widgets.Button)field(dialog, "sealedCheck")).setSelection(true);
            pressSend(dialog);
            Message got = (Message)bob.next("message");
            assertEquals("lunch at noon?", got.message);
            assertTrue(got.sealed);
            // A successful send closes the message window.
            assertTrue(window.getShell().isDisposed());

            // Reply: a new window addressed to the sender, quoting it, sent without the dialog.
            Message fromBob = new Message();
            fromBob.userName = "bob";
            fromBob.message = "which place?";
            fromBob.ipAddress = "127.0.0.1";
            fromBob.port = 24682;
            // The reply's launch id comes from the single member alice knows, bob.
            fromBob.launchId = ((obbebex.UniqueMember)main.members.getUniqueMembers().get(0)).resolveMessenger(false, null, "");
            SWTMessageWindow reply = SWTMessageWindow.openNewMessageWindow(main, pref, facade(main), logger(main), fromBob, false, true);
            // Carriage returns are dropped and the text trimmed, so the check only needs the
            // quoted line with its '>' prefix.
            assertEquals(">which place?\n", SWTMainWindowTest.text(reply.getShell()).getText().trim().replace("\r", "") + "\n");
            // The first item of the first menu sends the reply at once.
            reply.getShell().getMenuBar().getItem(0).getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
            pump(300);
            assertTrue(((Message)bob.next("message")).message.indexOf(">which place?") != -1);
            fromBob.sealed = true; // not opened yet: nothing is quoted
            reply = SWTMessageWindow.openNewMessageWindow(main, pref, facade(main), logger(main), fromBob, false, true);
            assertEquals("", SWTMainWindowTest.text(reply.getShell()).getText());
        } finally {
            quit(main);
            bob.facade.quit();
        }
    }
}
