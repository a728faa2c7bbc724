/*
 * Polls a URL on a daemon thread and hands each new non-empty text to the listener as a received
 * message. The URL and the poll interval come from the launch configuration's properties. start
 * checks the URL and launches the thread. quit clears the thread field, which ends the loop, and
 * its interrupt cuts the current sleep short. Announcing and open notices do nothing, and send
 * reports every destination as not reached.
 */
package obbebex.denki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.Tool;

import obbebex.AppPreferences;
import obbebex.Destination;
import obbebex.EventBroker;
import obbebex.LaunchConfiguration;
import obbebex.LaunchException;
import obbebex.Message;
import obbebex.Messenger;
import obbebex.MessengerThreadGroup;
import obbebex.Protocol;
import obbebex.ServerListener;

/**
 * A receive-only messenger: polls the forecast URL of its launch configuration and hands each new
 * text to the listener as a message from DenkiYohou. It sends and announces nothing.
 */
public class DenkiYohouClient implements Messenger {
    private static final Logger logger = Logger.getLogger(DenkiYohouClient.class);

    private static final Protocol PROTOCOL = new Protocol("DenkiYohou", "DenkiYohou", 0);
    /** Launch configuration keys: the forecast URL, and the seconds between two polls. */
    public static final String URL_PROPERTY = "url";
    public static final String INTERVAL_PROPERTY = "interval";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private volatile Thread thread;

    public Protocol getProtocol()
    {
        return PROTOCOL;
    }

    public void setAppPreferences(AppPreferences pref)
    {
    }

    public void start(final LaunchConfiguration conf, final ServerListener listener, EventBroker broker) throws LaunchException
    {
        final URL url;
        try {
            // A missing url property gives an empty string, which fails to parse and is thrown as
            // a LaunchException, so this configuration does not start.
            url = new URL(conf.getProperties().getProperty(URL_PROPERTY, ""));
        } catch (MalformedURLException e) {
            throw new LaunchException(e.getMessage(), conf, e);
        }
        // Seconds are turned into milliseconds: the default of 600 gives 600000 ms, one poll every
        // ten minutes.
        final long interval = 1000L * PropertiesUtils.getInt(conf.getProperties(), INTERVAL_PROPERTY, 600);
        thread = new Thread(new MessengerThreadGroup(PROTOCOL.name, broker), new Runnable() {
            public void run()
            {
                // Holds the last text handed on, so fetching the same text again does not report
                // it twice.
                String last = null;
                // quit sets the field to null, so the loop goes on only while the field still
                // names this thread.
                while (thread == Thread.currentThread()) {
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Any result other than 200 is skipped without a log entry and tried again
                        // after the next sleep.
                        if (Tool.download(url, out) == 200) {
                            // The text is trimmed before the comparison, so text that differs only
                            // in surrounding whitespace counts as unchanged.
                            String text = new String(out.toByteArray(), UTF8).trim();
                            if (text.length() != 0 && !text.equals(last)) {
                                last = text;
                                listener.onMessage(toMessage(conf, url, text));
                            }
                        }
                    } catch (IOException e) {
                        logger.warn("Could not read the forecast: " + url, e);
                    }
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, PROTOCOL.name);
        // Daemon, so the poller never keeps the application running by itself.
        thread.setDaemon(true);
        thread.start();
    }

    private static Message toMessage(LaunchConfiguration conf, URL url, String text)
    {
        Message msg = new Message();
        // The message is created already opened, with the URL's host as the computer name and an
        // empty IP address.
        msg.initialOpened();
        msg.userName = "DenkiYohou";
        msg.osUserName = "";
        msg.computerName = url.getHost();
        msg.ipAddress = "";
        msg.launchId = conf.getId();
        msg.message = text;
        msg.setCurrentTime();
        return msg;
    }

    public void sendRegister()
    {
    }

    public boolean send(Message message, Destination destination)
    {
        // Returning false makes the facade mark each destination on this launch as not reached.
        return false;
    }

    public void sendOpenNotice(Message message)
    {
    }

    public void quit()
    {
        Thread th = thread;
        thread = null;
        if (th != null) {
            th.interrupt();
        }
    }
}
