/*
 * Runs pairs of MessengerFacade peers on loopback ports, and checks member entry, absence and
 * exit, message delivery with receipts and open notices, port conflicts, launch configuration
 * persistence and message logging. Each Peer broadcasts only to its partner's port, and its
 * listener callbacks queue events that the tests read with Peer.next. Every peer is made through
 * peer() and listed, so the @After method quits its facade even when an assertion fails partway.
 * Each networked test uses its own pair of ports, so a socket still closing from one test does not
 * clash with the next.
 */
package obbebex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The messaging core as BaseMain joins it: facades on loopback ports speaking IP Messenger.
 */
public class MessengerFacadeTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every Peer made through peer() is listed here for quit(), including one whose start later
     * fails.
     */
    private final List peers = new ArrayList();

    /**
     * Each peer gets a fresh temporary folder, so its preferences are not shared with the other
     * peer.
     */
    private Peer peer(String user, int port, int otherPort) throws Exception
    {
        Peer p = new Peer(tmp.newFolder(), user, port, otherPort);
        peers.add(p);
        return p;
    }

    @After
    public void quit()
    {
        for (int i = 0; i < peers.size(); i++) {
            ((Peer)peers.get(i)).facade.quit();
        }
    }

    @Test
    public void peersSeeEntryAbsenceAndExit() throws Exception
    {
        // Alice's broadcast target is bob's port and bob's is alice's, so each announcement
        // reaches exactly the partner.
        Peer alice = peer("alice", 24611, 24612).start();
        Peer bob = peer("bob", 24612, 24611).start();
        // Only alice registers, and bob learns of her from the entry; alice learns of bob from
        // bob's answer, checked below.
        alice.facade.sendRegister();
        Member seenByBob = (Member)bob.next("entry");
        assertEquals("alice", seenByBob.userName);
        assertEquals("dev", seenByBob.group);
        assertEquals(24611, seenByBob.getPort());
        // On a received Member, launchId holds the receiver's own configuration id (bob's here),
        // not the sender's.
        assertEquals(bob.conf.getId(), seenByBob.launchId);
        assertEquals("bob", ((Member)alice.next("entry")).userName); // the answer to the entry

        // Each absence change reaches the partner as a further "entry" event with isAbsence set to
        // the new state.
        alice.facade.setAbsence(true);
        assertTrue(alice.facade.isAbsence());
        assertTrue(((Member)bob.next("entry")).isAbsence);
        alice.facade.setAbsence(false);
        assertFalse(((Member)bob.next("entry")).isAbsence);

        // Quitting sends an exit notice before the socket closes, so bob gets an "exit" event for
        // alice.
        alice.facade.quit();
        assertEquals("alice", ((Member)bob.next("exit")).userName);
    }

    @Test
    public void messageIsAcknowledgedAndSealedOneNoticedWhenOpened() throws Exception
    {
        Peer alice = peer("alice", 24621, 24622).start();
        Peer bob = peer("bob", 24622, 24621).start();
        alice.facade.sendRegister();
        Member bobSeen = (Member)alice.next("entry");

        Message m = new Message();
        m.message = "lunch?\nat noon";
        m.sealed = true;
        m.destinations.add(alice.destinationOf(bobSeen));
        // This destination carries alice's own launch id but port 24629, where no peer listens, so
        // no receipt comes back.
        Destination gone = new Destination(alice.conf.getId(), "x", "x", "x", "127.0.0.1", 24629, true);
        m.destinations.add(gone);
        // send returns false because one destination was not acknowledged, and the result of each
        // destination is recorded on its own Destination.
        assertFalse(alice.facade.send(m));
        assertTrue(((Destination)m.destinations.get(0)).getResult());
        assertFalse(gone.getResult()); // no receipt from a port nobody listens on

        Message got = (Message)bob.next("message");
        assertEquals("lunch?\nat noon", got.message);
        assertTrue(got.sealed);
        assertFalse(got.opened);
        // The received message's port is the sender's port, 24621.
        assertEquals(24621, got.port);

        // Opening a sealed message sends a notice back, which alice's listener gets as an "open"
        // event carrying the opener.
        bob.facade.sendOpenNotice(got);
        assertEquals("bob", ((Member)alice.next("open")).userName);

        // A destination whose launch id runs no messenger is not reached.
        Message lost = new Message();
        // Port 24622 is bob's, so only the unknown launch id keeps this message from arriving.
        lost.destinations.add(new Destination("nobody", "x", "x", "x", "127.0.0.1", 24622, true));
        assertFalse(alice.facade.send(lost));
    }

    @Test
    public void usedPortEndsInLaunchExceptionAndQuitFreesIt() throws Exception
    {
        // The second peer asks for the port the first one holds, so its start fails.
        Peer first = peer("alice", 24631, 24632).start();
        Peer again = peer("again", 24631, 24632);
        try {
            again.start();
            fail("the port is in use");
        } catch (LaunchException e) {
            // The exception carries the configuration that failed, so a caller can tell which
            // launch failed.
            assertSame(again.conf, e.getLaunchConfiguration());
        }
        // Once the first facade quits, its port is free, and the same Peer can start with no new
        // configuration.
        first.facade.quit();
        again.start(); // as restartMessengers does right after quitting
    }

    @Test
    public void configurationsRoundTripThroughTheirFolder() throws Exception
    {
        File dir = tmp.newFolder();
        LaunchConfigurations confs = new LaunchConfigurations(dir);
        // The folder is empty, so the load starts with no configurations, and only IPMessenger
        // counts as installed.
        confs.loadLaunchConfigurations(true, new HashSet(Arrays.asList(new String[] { "IPMessenger" })));
        LaunchConfiguration a = new LaunchConfiguration();
        Peer.configure(a, "IPMessenger", 2425, 2426);
        LaunchConfiguration b = new LaunchConfiguration();
        Peer.configure(b, "IPMessenger", 2425, 2426);
        LaunchConfiguration other = new LaunchConfiguration();
        Peer.configure(other, "PetarouX", 2425, 2426);
        confs.getConfigurations().addAll(Arrays.asList(new Object[] { a, b, other }));
        MessengerFacade facade = new MessengerFacade();
        // The result is index 1: b has the same protocol and port as the earlier a, while "other"
        // has a different protocol.
        assertEquals(1, facade.getConflictConfiguration(confs.getConfigurations()));
        b.setIsValid(false);
        // An invalid configuration is no longer counted, so no conflict is left and the result is
        // -1.
        assertEquals(-1, facade.getConflictConfiguration(confs.getConfigurations()));
        // All three configurations are written, including the one whose protocol is not installed.
        confs.saveLaunchConfigurations();

        LaunchConfigurations read = new LaunchConfigurations(dir);
        read.loadLaunchConfigurations(false, new HashSet(Arrays.asList(new String[] { "IPMessenger" })));
        // a and b are read back, but the PetarouX one is not, since its protocol is not in the
        // installed set.
        assertEquals(2, read.getConfigurations().size()); // PetarouX is not installed
        assertEquals(1, read.getStartups().size()); // b is invalid
        assertEquals(a.getId(), ((LaunchConfiguration)read.getStartups().get(0)).getId());
        assertEquals(2425, ((LaunchConfiguration)read.getStartups().get(0)).getPort());

        // A removed configuration loses its file; one of a protocol not installed keeps it.
        read.getConfigurations().remove(1);
        // Three files were written; saving after the removal deletes that configuration's file and
        // leaves the other IPMessenger file and the PetarouX file.
        read.saveLaunchConfigurations();
        assertEquals(2, dir.list().length);
    }

    @Test
    public void logGetsMessagesInTheChosenEncoding() throws Exception
    {
        File dir = tmp.newFolder();
        AppPreferences pref = new AppPreferences(dir);
        pref.load();
        File log = new File(dir, "messages.log");
        pref.getProperties().setProperty(AppPreferences.MESSAGE_LOG_PATH, log.getPath());
        Message m = new Message();
        m.userName = "alice";
        // The text is non-ASCII, so its bytes differ between Windows-31J and UTF-8, which lets the
        // checks below tell which encoding each entry used.
        m.message = "\u3053\u3093\u306b\u3061\u306f";
        new MessageLoggerImpl(pref).log(m);
        // MESSAGE_LOG_ENABLED is not set yet, so nothing is written and the file is not even
        // created.
        assertFalse(log.exists()); // logging is off

        pref.getProperties().setProperty(AppPreferences.MESSAGE_LOG_ENABLED, "1");
        // This first logged entry, a received message, is written before the UTF-8 flag is set.
        new MessageLoggerImpl(pref).log(m);
        pref.getProperties().setProperty(AppPreferences.MESSAGE_LOG_UTF8, "1");
        m.sent = true;
        m.destinations.add(new Destination("id", "bob", "host", "bob", "127.0.0.1", 2425, true));
        // The second entry, a sent message with destination bob, is appended to the same file in
        // UTF-8.
        new MessageLoggerImpl(pref).log(m);
        // The whole file is decoded both ways: each decoding reads its own entry correctly and
        // garbles the other.
        byte[] bytes = Files.readAllBytes(log.toPath());
        String sjis = new String(bytes, Charset.forName("Windows-31J"));
        String utf8 = new String(bytes, "UTF-8");
        assertTrue(sjis.indexOf("From: alice") != -1);
        assertTrue(sjis.indexOf(m.message) < sjis.indexOf("To: bob")); // first entry in Windows-31J
        assertTrue(utf8.lastIndexOf(m.message) > utf8.indexOf("To: bob")); // then in UTF-8
    }
}
