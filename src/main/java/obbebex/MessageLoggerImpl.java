/*
 * Formats each sent or received message as a block of text and appends it to the log file named by
 * the preferences. Nothing is done when logging is off or no path is set. The log method builds
 * the whole entry in memory, then opens the file in append mode, writes the entry in the chosen
 * charset and closes the file, so the file is closed again after every call.
 */
package obbebex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import jp.selnolio.logging.Logger;

/**
 * Appends sent and received messages to the message log, when logging is enabled, in UTF-8 or in
 * Windows-31J as the preferences say.
 */
public class MessageLoggerImpl implements MessageLogger {
    private static final Logger logger = Logger.getLogger(MessageLoggerImpl.class);
    private static final String LINE = System.getProperty("line.separator");

    private final AppPreferences pref;

    public MessageLoggerImpl(AppPreferences pref)
    {
        this.pref = pref;
    }

    /**
     * Synchronized so that entries from senders and receivers running at the same time are written
     * whole, one after another, instead of interleaved in the file.
     */
    public synchronized void log(Message message)
    {
        String path = pref.getMessageLogPath();
        if (!pref.getLogEnabled() || path.length() == 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("=====================================").append(LINE);
        // A sent message gets one To line per destination. A received message gets a single From
        // line with the sender's name, computer and address.
        if (message.sent) {
            for (Iterator it = message.destinations.iterator(); it.hasNext();) {
                Destination d = (Destination)it.next();
                sb.append(" To: ").append(d.getUserName()).append(" (").append(d.getComputerName()).append('/').append(d.getIpAddress()).append(')').append(LINE);
            }
        } else {
            sb.append(" From: ").append(message.userName).append(" (").append(message.computerName).append('/').append(message.ipAddress).append(')').append(LINE);
        }
        sb.append("  at ").append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(message.time)));
        if (message.sealed) {
            sb.append(" (sealed)");
        }
        sb.append(LINE).append("-------------------------------------").append(LINE);
        // LF or CRLF in the body becomes the platform separator, so "a\r\nb" is written as a,
        // separator, b. The extra separator leaves a blank line that ends the entry.
        sb.append(message.message.replaceAll("\r?\n", LINE)).append(LINE).append(LINE);

        Writer w = null;
        try {
            // A failure to open, write or close is only logged, so a broken log file does not stop
            // sending or receiving.
            w = new OutputStreamWriter(new FileOutputStream(path, true), pref.isUtf8MessageLog() ? "UTF-8" : "Windows-31J");
            w.write(sb.toString());
        } catch (IOException e) {
            logger.error("Could not write the message log: " + path, e);
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    logger.error("Could not close the message log: " + path, e);
                }
            }
        }
    }
}
