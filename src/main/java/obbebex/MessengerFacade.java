package obbebex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.selnolio.logging.Logger;

/**
 * The one door to the messengers: the installed protocols, and the messengers running for the
 * launch configurations, kept by launch id.
 */
public class MessengerFacade {
    private static final Logger logger = Logger.getLogger(MessengerFacade.class);

    /** Signature to the installed messenger, which serves as the pattern of new instances. */
    private final Map installed = new LinkedHashMap();
    /** Launch id to the running messenger. */
    private final Map running = new LinkedHashMap();
    private AppPreferences pref;

    public void addInstalled(String signature, Messenger messenger)
    {
        installed.put(signature, messenger);
    }

    public String[] getInstalledMessengerSignatures()
    {
        return (String[])installed.keySet().toArray(new String[installed.size()]);
    }

    /**
     * @return the protocol of an installed messenger, or null
     */
    public Protocol getProtocol(String signature)
    {
        Messenger m = (Messenger)installed.get(signature);
        return (m == null) ? null : m.getProtocol();
    }

    public void setAppPreferences(AppPreferences pref)
    {
        this.pref = pref;
    }

    /**
     * Starts a new instance of the messenger installed for the configuration's protocol.
     */
    public synchronized void start(LaunchConfiguration conf, ServerListener listener, EventBroker broker) throws LaunchException
    {
        Messenger pattern = (Messenger)installed.get(conf.getProtocol());
        if (pattern == null) {
            throw new LaunchException("Protocol is not installed: " + conf.getProtocol(), conf, null);
        }
        Messenger messenger;
        try {
            messenger = pattern.getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new LaunchException(e.toString(), conf, e);
        }
        messenger.setAppPreferences(pref);
        messenger.start(conf, listener, broker);
        running.put(conf.getId(), messenger);
        logger.info("Started: " + conf);
    }

    private synchronized List getRunning()
    {
        return new ArrayList(running.values());
    }

    public void sendRegister()
    {
        for (Iterator it = getRunning().iterator(); it.hasNext();) {
            ((Messenger)it.next()).sendRegister();
        }
    }

    /**
     * Quits every running messenger.
     */
    public void quit()
    {
        List list;
        synchronized (this) {
            list = getRunning();
            running.clear();
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
            ((Messenger)it.next()).quit();
        }
    }

    /**
     * @return the index of the first valid configuration whose protocol and port repeat those of
     *         an earlier valid one, or -1
     */
    public int getConflictConfiguration(List confs)
    {
        for (int i = 0; i < confs.size(); i++) {
            LaunchConfiguration c = (LaunchConfiguration)confs.get(i);
            if (!c.isValid()) {
                continue;
            }
            for (int j = 0; j < i; j++) {
                LaunchConfiguration e = (LaunchConfiguration)confs.get(j);
                if (e.isValid() && e.getProtocol().equals(c.getProtocol()) && e.getPort() == c.getPort()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Sends the message to each of its destinations through the messenger of the destination's
     * launch id, and sets the result on the destination.
     *
     * @return true when every destination was reached
     */
    public boolean send(Message message)
    {
        boolean all = true;
        for (Iterator it = message.destinations.iterator(); it.hasNext();) {
            Destination d = (Destination)it.next();
            Messenger m;
            synchronized (this) {
                m = (Messenger)running.get(d.getLaunchId());
            }
            boolean result = (m != null) && m.send(message, d);
            d.setResult(result);
            all &= result;
        }
        return all;
    }

    public void setAbsence(boolean absence)
    {
        pref.getRuntime().setAbsence(absence);
        sendRegister();
    }

    public boolean isAbsence()
    {
        return pref.getRuntime().isAbsence();
    }

    public void sendOpenNotice(Message message)
    {
        Messenger m;
        synchronized (this) {
            m = (Messenger)running.get(message.launchId);
        }
        if (m != null) {
            m.sendOpenNotice(message);
        }
    }
}
