package obbebex;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.selnolio.tools.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A message sent or received, with the state of the window that shows it.
 */
public class Message implements Cloneable {
    public String userName = "";
    public String osUserName = "";
    public String computerName = "";
    public String ipAddress = "";
    public int port;
    public String launchId = "";
    public String message = "";

    /** Packet number given by the sending messenger. */
    public String packetNo = "";
    /** Milliseconds since the epoch. */
    public long time;

    /** A sealed message shows its text only once it is opened. */
    public boolean sealed;
    public boolean opened;
    /** True for a message this user sent. */
    public boolean sent;
    /** Asks the peer for a receipt. */
    public boolean sendCheck = true;
    /** An automatic answer, which is never answered automatically again. */
    public boolean autoReply;
    /** The window was left open on the desktop at quit. */
    public boolean desktop;
    /** A message being written, not yet sent. */
    public boolean draft;
    /** Shown as a sticky note. */
    public boolean sticky;

    public int[] foreground = { 0, 0, 0 };
    public int[] background = { 255, 255, 255 };
    public int alpha = 255;

    /** Window bounds; a width of 0 means none were kept. */
    public int x, y, width, height;

    /** Destinations of a sent message. */
    public List destinations = new ArrayList();

    /**
     * A message that needs no opening, such as one the application writes itself.
     */
    public void initialOpened()
    {
        sealed = false;
        opened = true;
    }

    public void setForegroundBlue()
    {
        foreground = new int[] { 0, 0, 255 };
    }

    /**
     * A copy with a list of destinations of its own.
     */
    public Message copy()
    {
        try {
            Message m = (Message)clone();
            m.destinations = new ArrayList(destinations);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setCurrentTime()
    {
        time = System.currentTimeMillis();
    }

    public void writeXml(Writer w) throws IOException
    {
        Tool.writeStartElement(w, "message");
        Tool.writeElement(w, "username", userName);
        Tool.writeElement(w, "osusername", osUserName);
        Tool.writeElement(w, "computername", computerName);
        Tool.writeElement(w, "ipaddress", ipAddress);
        Tool.writeElement(w, "port", Integer.toString(port));
        Tool.writeElement(w, "launchid", launchId);
        Tool.writeElement(w, "packetno", packetNo);
        Tool.writeElement(w, "time", Long.toString(time));
        Tool.writeElement(w, "sealed", sealed);
        Tool.writeElement(w, "opened", opened);
        Tool.writeElement(w, "sent", sent);
        Tool.writeElement(w, "desktop", desktop);
        Tool.writeElement(w, "draft", draft);
        Tool.writeElement(w, "sticky", sticky);
        Tool.writeColor(w, "foreground", foreground);
        Tool.writeColor(w, "background", background);
        Tool.writeElement(w, "alpha", Integer.toString(alpha));
        Tool.writeElement(w, "bounds", x + "," + y + "," + width + "," + height);
        Tool.writeElement(w, "text", message);
        for (Iterator it = destinations.iterator(); it.hasNext();) {
            ((Destination) it.next()).writeXml(w);
        }
        Tool.writeEndElement(w, "message");
    }

    /**
     * Reads a message element as writeXml wrote it.
     */
    public static Message readXml(Element e)
    {
        Message m = new Message();
        m.userName = text(e, "username");
        m.osUserName = text(e, "osusername");
        m.computerName = text(e, "computername");
        m.ipAddress = text(e, "ipaddress");
        m.port = number(text(e, "port"));
        m.launchId = text(e, "launchid");
        m.packetNo = text(e, "packetno");
        try {
            m.time = Long.parseLong(text(e, "time"));
        } catch (NumberFormatException ex) {
            m.time = 0;
        }
        m.sealed = text(e, "sealed").equals("1");
        m.opened = text(e, "opened").equals("1");
        m.sent = text(e, "sent").equals("1");
        m.desktop = text(e, "desktop").equals("1");
        m.draft = text(e, "draft").equals("1");
        m.sticky = text(e, "sticky").equals("1");
        m.foreground = color(text(e, "foreground"), m.foreground);
        m.background = color(text(e, "background"), m.background);
        m.alpha = number(text(e, "alpha"));
        int[] bounds = Tool.parseIntArray(text(e, "bounds"));
        if (bounds != null && bounds.length == 4) {
            m.x = bounds[0];
            m.y = bounds[1];
            m.width = bounds[2];
            m.height = bounds[3];
        }
        m.message = text(e, "text");
        NodeList list = e.getElementsByTagName("destination");
        for (int i = 0; i < list.getLength(); i++) {
            Element d = (Element) list.item(i);
            m.destinations.add(new Destination(text(d, "destlaunchid"), text(d, "destloginname"), text(d, "destcomputername"),
                    text(d, "destusername"), text(d, "ipaddress"), number(text(d, "port")), text(d, "result").equals("1")));
        }
        return m;
    }

    /**
     * The text of the first direct child element of that name, or "".
     */
    private static String text(Element e, String name)
    {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return n.getTextContent();
            }
        }
        return "";
    }

    private static int number(String s)
    {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static int[] color(String s, int[] defaultColor)
    {
        int[] c = Tool.parseIntArray(s);
        return (c != null && c.length == 3) ? c : defaultColor;
    }

    public String toString()
    {
        return "Message{from=" + userName + '@' + ipAddress + ':' + port
                + ", packetNo=" + packetNo + ", sealed=" + sealed + ", sent=" + sent + '}';
    }
}
