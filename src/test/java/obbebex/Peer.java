/*
 * Wraps one MessengerFacade for tests. It gives the facade its own preferences folder, installs a
 * single messenger, and writes a launch configuration that broadcasts only to a partner's loopback
 * port. As the facade's ServerListener, it turns each callback into a {kind, payload} pair on a
 * blocking queue, and next() takes from that queue until a wanted kind appears or time runs out.
 * Build it, call start(), then read events.
 */
package obbebex;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import obbebex.ipmsg.IPMessenger;

/**
 * Test helper: a messenger facade on a loopback port, announcing itself only to the other port
 * (limited and directed broadcast off), which records what it is told.
 */
public class Peer implements ServerListener
{
    /**
     * Loaded from the folder given to the constructor, then changed in memory with the user name
     * and the group "dev".
     */
    public final AppPreferences pref;
    public final MessengerFacade facade = new MessengerFacade();
    public final LaunchConfiguration conf = new LaunchConfiguration();
    /**
     * Holds two-element arrays {kind, payload}; the callbacks add to it, possibly from the
     * facade's own threads, and next() takes from it.
     */
    public final BlockingQueue events = new LinkedBlockingQueue();

    /**
     * Preferences are loaded before the user and group are set, so the loaded values do not
     * overwrite them. The messenger is installed under its protocol signature, which is also the
     * protocol written into the configuration. Nothing starts until start().
     */
    public Peer(File dir, String user, Messenger installed, int port, int otherPort) throws Exception
    {
        pref = new AppPreferences(dir);
        pref.load();
        pref.getProperties().setProperty(AppPreferences.USER_NAME, user);
        pref.getProperties().setProperty(AppPreferences.GROUP_NAME, "dev");
        facade.addInstalled(installed.getProtocol().signature, installed);
        facade.setAppPreferences(pref);
        configure(conf, installed.getProtocol().signature, port, otherPort);
    }

    public Peer(File dir, String user, int port, int otherPort) throws Exception
    {
        this(dir, user, new IPMessenger(), port, otherPort);
    }

    public static void configure(LaunchConfiguration conf, String protocol, int port, int otherPort)
    {
        conf.getProperties().setProperty(LaunchConfiguration.NAME, "test");
        conf.getProperties().setProperty(LaunchConfiguration.PROTOCOL, protocol);
        conf.getProperties().setProperty(LaunchConfiguration.PORT, Integer.toString(port));
        conf.getProperties().setProperty(LaunchConfiguration.USE_DEFAULT_BROADCAST, "0");
        conf.getProperties().setProperty(LaunchConfiguration.BROADCAST, "127.0.0.1:" + otherPort);
        conf.getProperties().setProperty(LaunchConfiguration.LIMITED_BROADCAST, "0");
        conf.getProperties().setProperty(LaunchConfiguration.DIRECTED_BROADCAST, "0");
    }

    public Peer start() throws LaunchException
    {
        // Each start gets a new EventBrokerImpl, and this Peer is the listener.
        facade.start(conf, this, new EventBrokerImpl());
        return this;
    }

    /**
     * The next recorded event of that kind ("entry", "exit", "message", "open"), or null after
     * five seconds or the given time; events of other kinds before it are dropped.
     */
    public Object next(String kind) throws InterruptedException
    {
        return next(kind, 5000);
    }

    public Object next(String kind, long millis) throws InterruptedException
    {
        // The remaining time is worked out again on each pass, so dropped events do not stretch
        // the total wait: with 300 ms, an unwanted event at 100 ms leaves about 200 ms for the
        // next poll.
        long end = System.currentTimeMillis() + millis;
        for (long left; (left = end - System.currentTimeMillis()) > 0;) {
            Object[] e = (Object[])events.poll(left, TimeUnit.MILLISECONDS);
            // An event of another kind has already been taken off the queue by the poll, so it is
            // lost to later calls.
            if (e != null && e[0].equals(kind)) {
                return e[1];
            }
        }
        return null;
    }

    public Destination destinationOf(Member m)
    {
        // The Destination is filled from the member's launch id, OS user, computer, user name, IP
        // address and port.
        return new Destination(m.launchId, m.osUserName, m.computerName, m.userName, m.getIpAddress(), m.getPort(), false);
    }

    public void onMessage(Message message)
    {
        events.add(new Object[] { "message", message });
    }

    public void onOpenNotice(Member opener)
    {
        events.add(new Object[] { "open", opener });
    }

    public void onMemberEntry(Member member)
    {
        events.add(new Object[] { "entry", member });
    }

    public void onMemberExit(Member member)
    {
        events.add(new Object[] { "exit", member });
    }
}
