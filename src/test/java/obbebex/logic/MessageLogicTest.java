/*
 * Drives the NewMessageReceived, StartAutoAbsence and EndAutoAbsence listeners through a local
 * EventBrokerImpl, with the events fired by hand, while two real peers exchange messages over
 * loopback. A received message should be played, logged and saved, and answered automatically only
 * while absent and only if it is not itself an automatic answer. Auto-absence must not end an
 * absence the user set. Both tests assign alice and bob, which the @After method quits.
 */
package obbebex.logic;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obbebex.AppPreferences;
import obbebex.EventBroker;
import obbebex.EventBrokerImpl;
import obbebex.Events;
import obbebex.Member;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessageLoggerImpl;
import obbebex.Peer;
import obbebex.SoundPlayer;
import obbebex.swt.SWTMessageStorage;

/**
 * The listeners SWTMainWindow registers for new messages and auto-absence, driven through the
 * broker.
 */
public class MessageLogicTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Peer alice;
    private Peer bob;

    @After
    public void quit()
    {
        alice.facade.quit();
        bob.facade.quit();
    }

    @Test
    public void newMessageIsLoggedPlayedSavedAndAnsweredWhileAbsent() throws Exception
    {
        // Ports 24651/24652 here and 24653/24654 in the other test keep the two tests apart.
        alice = new Peer(tmp.newFolder(), "alice", 24651, 24652).start();
        bob = new Peer(tmp.newFolder(), "bob", 24652, 24651).start();
        AppPreferences pref = alice.pref;
        File log = new File(pref.getBasePath(), "log.txt");
        pref.getProperties().setProperty(AppPreferences.MESSAGE_LOG_ENABLED, "1");
        pref.getProperties().setProperty(AppPreferences.MESSAGE_LOG_PATH, log.getPath());
        pref.getProperties().setProperty(AppPreferences.SAVE_RECEIVED_MESSAGE, "1");
        pref.getProperties().setProperty(AppPreferences.ABSENCE_MESSAGE, "back at two");
        // A one-element array lets the anonymous SoundPlayer count calls.
        final int[] played = new int[1];
        SoundPlayer player = new SoundPlayer() {
            public void play()
            {
                played[0]++;
            }
        };
        SWTMessageStorage storage = new SWTMessageStorage(null, pref, alice.facade, null, null);
        EventBroker broker = new EventBrokerImpl();
        MessageLogger logger = new MessageLoggerImpl(pref);
        // Only this broker carries the listener, and nothing ties it to the facade, so each
        // notifyEvent call below stands for one arrival.
        broker.addListener(Events.NewMessageReceived, new NewMessageReceived(pref, logger, storage, player, alice.facade));

        // Alice answers bob's entry, and the Member from that answer becomes the destination of
        // bob's message.
        bob.facade.sendRegister();
        alice.next("entry");
        Message fromBob = new Message();
        fromBob.message = "are you there?";
        fromBob.destinations.add(bob.destinationOf((Member)bob.next("entry")));
        bob.facade.send(fromBob);
        Message received = (Message)alice.next("message");
        broker.notifyEvent(Events.NewMessageReceived, received);
        assertEquals(1, played[0]);
        assertTrue(log.length() > 0);
        // The short 300 ms wait expects no message: alice is not absent, so no answer is sent.
        assertNull(bob.next("message", 300)); // not absent: no answer

        alice.facade.setAbsence(true);
        // The same message again, now while absent, brings an answer carrying ABSENCE_MESSAGE with
        // autoReply set.
        broker.notifyEvent(Events.NewMessageReceived, received);
        Message answer = (Message)bob.next("message");
        assertEquals("back at two", answer.message);
        assertTrue(answer.autoReply);
        // An automatic answer is never answered again.
        broker.notifyEvent(Events.NewMessageReceived, answer);
        assertNull(bob.next("message", 300));

        // SAVE_RECEIVED_MESSAGE is on, so the stored file holds a saved message element.
        storage.write();
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(pref.getBasePath(), "storage.xml").toPath()), "UTF-8")
                .indexOf("<saved>\n<message>") != -1);
    }

    @Test
    public void autoAbsenceEndsOnlyTheAbsenceItBegan() throws Exception
    {
        alice = new Peer(tmp.newFolder(), "alice", 24653, 24654).start();
        bob = new Peer(tmp.newFolder(), "bob", 24654, 24653).start();
        EventBroker broker = new EventBrokerImpl();
        broker.addListener(Events.StartAutoAbsence, new StartAutoAbsence(alice.pref, alice.facade));
        broker.addListener(Events.EndAutoAbsence, new EndAutoAbsence(alice.pref, alice.facade));

        // A null payload is enough for both auto-absence events.
        broker.notifyEvent(Events.StartAutoAbsence, null);
        assertTrue(alice.facade.isAbsence());
        assertTrue(((Member)bob.next("entry")).isAbsence); // announced to the peers
        broker.notifyEvent(Events.EndAutoAbsence, null);
        assertFalse(alice.facade.isAbsence());

        // The user's absence is set before auto-absence starts, so StartAutoAbsence does not take
        // it over, and EndAutoAbsence leaves it in place.
        alice.facade.setAbsence(true); // set by the user
        broker.notifyEvent(Events.StartAutoAbsence, null);
        broker.notifyEvent(Events.EndAutoAbsence, null);
        assertTrue(alice.facade.isAbsence());
    }
}
