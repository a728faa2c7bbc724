/*
 * Speaks the IP Messenger protocol on one UDP socket bound to the configuration's port. start
 * binds the socket and runs a daemon thread that receives, parses and dispatches packets, while
 * send, sendRegister and sendOpenNotice write packets on the caller's thread. Peers are kept by
 * address in members, from entry, answer, absence and exit packets. Received messages go to the
 * listener after repeats are dropped. A send-check send blocks on the waiting set until the
 * receiving thread removes its packet number when the receipt arrives.
 */
package obbebex.ipmsg;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.Tool;

import obbebex.AppPreferences;
import obbebex.Destination;
import obbebex.EventBroker;
import obbebex.LaunchConfiguration;
import obbebex.LaunchException;
import obbebex.Member;
import obbebex.Message;
import obbebex.Messenger;
import obbebex.MessengerThreadGroup;
import obbebex.Protocol;
import obbebex.ServerListener;

/**
 * The IP Messenger protocol over UDP. A packet is "1:packetNo:login:host:command:extra" in
 * Windows-31J, the command being the mode in its low byte and option bits above it.
 */
public class IPMessenger implements Messenger {
    private static final Logger logger = Logger.getLogger(IPMessenger.class);

    private static final Protocol PROTOCOL = new Protocol("IPMessenger", "IP Messenger", 2425);
    private static final Charset CHARSET = Charset.forName("Windows-31J");

    /**
     * Modes, which are matched against the low byte of a received command.
     */
    static final int BR_ENTRY = 0x1;
    static final int BR_EXIT = 0x2;
    static final int ANSENTRY = 0x3;
    static final int BR_ABSENCE = 0x4;
    static final int SENDMSG = 0x20;
    static final int RECVMSG = 0x21;
    static final int READMSG = 0x30;

    /**
     * Option bits are ORed onto a mode. SENDCHECKOPT is set and tested only together with SENDMSG,
     * and ABSENCEOPT is set only on entry modes, so the shared value 0x100 is read according to
     * the mode.
     */
    static final int ABSENCEOPT = 0x100;
    static final int SENDCHECKOPT = 0x100;
    static final int SECRETOPT = 0x200;
    static final int AUTORETOPT = 0x2000;
    static final int FILEATTACHOPT = 0x200000;

    /** Tries of a send-check message, and how long each waits for the receipt. */
    private static final int SEND_TRIES = 3;
    /**
     * With 3 tries of 700 ms each, a send-check send blocks for at most about 2.1 seconds before
     * it reports failure.
     */
    private static final int RECEIPT_WAIT_MILLIS = 700;

    /**
     * Static and seeded with the seconds since the epoch. nextPacketNo increments it under the
     * class lock, so all instances draw distinct numbers.
     */
    private static int packetCounter = (int)(System.currentTimeMillis() / 1000);

    private AppPreferences pref;
    private LaunchConfiguration conf;
    private ServerListener listener;
    private DatagramSocket socket;
    private Thread receiver;
    /**
     * Cleared by quit before the socket is closed, so the receive loop stops and the exception
     * from the closed socket is not logged.
     */
    private volatile boolean running;
    /** The absence state last announced, or null before the first entry. */
    private Boolean announcedAbsence;

    /** Peers by address. */
    private final Map members = new HashMap();
    /** Packet numbers of sent messages still waiting for their receipt. */
    private final Set waiting = new LinkedHashSet();
    /** Recently received messages, so a resent one is taken once. */
    private final Map received = new LinkedHashMap() {
        private static final long serialVersionUID = 1L;

        // Keeps only the newest 256 message keys in insertion order. A copy resent after 256 newer
        // messages would be taken again.
        protected boolean removeEldestEntry(Map.Entry eldest)
        {
            return size() > 256;
        }
    };

    public Protocol getProtocol()
    {
        return PROTOCOL;
    }

    public void setAppPreferences(AppPreferences pref)
    {
        this.pref = pref;
    }

    public void start(LaunchConfiguration conf, ServerListener listener, EventBroker broker) throws LaunchException
    {
        this.conf = conf;
        this.listener = listener;
        try {
            // Binding fails, for example when the port is in use. The failure becomes a
            // LaunchException, so the facade never records this messenger as running.
            socket = new DatagramSocket(conf.getPort());
            // Broadcast must be enabled before entry and exit packets can go to broadcast
            // addresses.
            socket.setBroadcast(true);
        } catch (SocketException e) {
            throw new LaunchException(e.getMessage(), conf, e);
        }
        // Set before the thread starts, so that receiveLoop does not end at once.
        running = true;
        receiver = new Thread(new MessengerThreadGroup(getProtocol().name, broker), new Runnable() {
            public void run()
            {
                receiveLoop();
            }
        }, getProtocol().name + ":" + conf.getPort());
        receiver.setDaemon(true);
        receiver.start();
    }

    private static synchronized int nextPacketNo()
    {
        return ++packetCounter;
    }

    private String host()
    {
        String host = InetAddressUtils.getHostName();
        return (host == null) ? "localhost" : host;
    }

    private String entryExtra()
    {
        // The entry extra is the user name, a NUL, then the group name, which is the form
        // newMember splits on the receiving side.
        return pref.getUserName() + '\0' + pref.getGroupName();
    }

    private int entryCommand(int mode)
    {
        // For example, BR_ENTRY while absent becomes 0x101, which is sent as 257.
        return pref.getRuntime().isAbsence() ? (mode | ABSENCEOPT) : mode;
    }

    private void sendPacket(InetSocketAddress to, String packetNo, int command, String extra)
    {
        // The command goes out in decimal, for example SENDMSG with SECRETOPT as 544.
        String text = "1:" + packetNo + ':' + pref.getRuntime().getLoginName() + ':' + host() + ':' + command + ':' + extra;
        byte[] bytes = text.getBytes(CHARSET);
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException e) {
            // Only logged: the caller is not told. A send-check send still retries until its tries
            // run out.
            logger.warn("Could not send to " + to, e);
        }
    }

    /**
     * The configuration's broadcast set, or the application's when the configuration says so.
     */
    private Set broadcastSet()
    {
        // When the configuration uses the default, the addresses and both flags all come from the
        // preferences.
        boolean app = conf.useDefaultBroadcast();
        String[] addresses = app ? pref.getBroadcastAddresses() : conf.getBroadcastAddresses();
        boolean limited = app ? pref.getLimitedBroadcast() : conf.getLimitedBroadcast();
        boolean directed = app ? pref.getDirectedBroadcast() : conf.getDirectedBroadcast();
        Set set = new LinkedHashSet();
        try {
            // Default broadcast addresses are added first. A failure to list them still leaves the
            // configured addresses, and the set drops any address that appears twice.
            InetAddressUtils.addDefaultBroadcastAddress(new InetSocketAddress(conf.getPort()), set, limited, directed);
        } catch (SocketException e) {
            logger.warn("Could not list the broadcast addresses.", e);
        }
        InetAddressUtils.toInetSocketAddress(addresses, conf.getPort(), set);
        return set;
    }

    private void broadcast(int command, String extra)
    {
        // One packet number is used for the whole broadcast, so every address receives the same
        // packet.
        String packetNo = Integer.toString(nextPacketNo());
        for (Iterator it = broadcastSet().iterator(); it.hasNext();) {
            sendPacket((InetSocketAddress)it.next(), packetNo, command, extra);
        }
    }

    /**
     * The first announcement, and any that does not change the absence state, is an entry, which
     * the peers answer; a change of absence alone is announced as absence.
     */
    public synchronized void sendRegister()
    {
        // Nothing is sent before start or after quit.
        if (socket == null) {
            return;
        }
        boolean absence = pref.getRuntime().isAbsence();
        // Examples: the first call sends an entry. Going from present to absent sends BR_ABSENCE
        // with ABSENCEOPT, which is 260. An unchanged state sends an entry again.
        int mode = (announcedAbsence != null && announcedAbsence.booleanValue() != absence) ? BR_ABSENCE : BR_ENTRY;
        announcedAbsence = Boolean.valueOf(absence);
        broadcast(entryCommand(mode), entryExtra());
    }

    public boolean send(Message message, Destination destination)
    {
        int packetNo = nextPacketNo();
        Integer key = Integer.valueOf(packetNo);
        int command = SENDMSG;
        if (message.sealed) {
            command |= SECRETOPT;
        }
        if (message.autoReply) {
            command |= AUTORETOPT;
        }
        InetSocketAddress to = new InetSocketAddress(destination.getIpAddress(), destination.getPort());
        // Line breaks go out as CRLF. toMessage turns them back into LF on receipt.
        String text = Tool.convertLineDelimiter(message.message, "\r\n");
        // Without send-check, one packet is sent and success is reported at once.
        if (!message.sendCheck) {
            sendPacket(to, Integer.toString(packetNo), command, text);
            return true;
        }
        command |= SENDCHECKOPT;
        // The monitor is held across the whole loop. wait releases it, so the receiving thread can
        // remove the key and notify.
        synchronized (waiting) {
            waiting.add(key);
            try {
                // The loop stops early once a receipt has removed the key. Otherwise the packet is
                // sent up to three times.
                for (int i = 0; i < SEND_TRIES && waiting.contains(key); i++) {
                    sendPacket(to, Integer.toString(packetNo), command, text);
                    waiting.wait(RECEIPT_WAIT_MILLIS);
                }
                return !waiting.contains(key);
            } catch (InterruptedException e) {
                // An interrupt counts as not reached.
                return false;
            } finally {
                // The key is removed in every case, so the set holds only sends that are still
                // waiting.
                waiting.remove(key);
            }
        }
    }

    public void sendOpenNotice(Message message)
    {
        // The extra of READMSG is the opened message's packet number, sent back to the address and
        // port it came from.
        sendPacket(new InetSocketAddress(message.ipAddress, message.port), Integer.toString(nextPacketNo()), READMSG, message.packetNo);
    }

    public synchronized void quit()
    {
        if (socket == null) {
            return;
        }
        // Exit is announced while the socket is still open. The flag is cleared before the close,
        // so the receiver ends quietly.
        broadcast(BR_EXIT, entryExtra());
        running = false;
        socket.close();
        socket = null;
        // The port is free only once the receiving thread has left receive, so a restart can bind
        // it again at once.
        try {
            receiver.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Peers are forgotten, so a later start begins with no members.
        synchronized (members) {
            members.clear();
        }
    }

    private void receiveLoop()
    {
        // A local copy, because quit sets the field to null. After the close, receive throws and
        // the cleared flag ends the loop.
        DatagramSocket s = socket;
        // 65536 bytes holds any UDP payload. The buffer is reused because each packet is copied
        // into a String before the next receive.
        byte[] buf = new byte[65536];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                if (running) {
                    logger.warn("Receive failed.", e);
                }
                continue;
            }
            InetSocketAddress from = (InetSocketAddress)packet.getSocketAddress();
            String text = new String(packet.getData(), 0, packet.getLength(), CHARSET);
            // The limit of 6 keeps colons inside the extra. For example, "1:5:bob:pc:32:hi:there"
            // gives the extra "hi:there".
            String[] fields = Tool.split(text, ':', 6);
            // Packets with fewer than five fields, or a version other than "1", are dropped.
            if (fields.length < 5 || !fields[0].equals("1")) {
                continue;
            }
            int command;
            try {
                command = Integer.parseInt(fields[4]);
            } catch (NumberFormatException e) {
                continue;
            }
            // A packet from this port on a local address is dropped, so a broadcast is not taken
            // as coming from a peer.
            if (from.getPort() == conf.getPort() && InetAddressUtils.isLocalAddress(from.getAddress())) {
                continue; // our own broadcast
            }
            // When a packet has no extra, an empty string is passed.
            handle(from, fields[1], fields[2], fields[3], command, (fields.length > 5) ? fields[5] : "");
        }
    }

    private void handle(InetSocketAddress from, String packetNo, String login, String host, int command, String extra)
    {
        // Only the low byte picks the case. For example, 288 (0x120) is SENDMSG with SENDCHECKOPT.
        switch (command & 0xff) {
            case BR_ENTRY:
                sendPacket(from, Integer.toString(nextPacketNo()), entryCommand(ANSENTRY), entryExtra());
                // fall through: an entry also adds the peer
            case ANSENTRY:
            case BR_ABSENCE:
                listener.onMemberEntry(putMember(from, login, host, command, extra));
                break;
            case BR_EXIT: {
                Member m;
                synchronized (members) {
                    m = (Member)members.remove(from);
                }
                // An unknown peer is still reported, with a member built from the packet.
                listener.onMemberExit((m != null) ? m : newMember(from, login, host, command, extra));
                break;
            }
            case SENDMSG:
                // The receipt is sent before the repeat check, so a copy resent after a lost
                // receipt is acknowledged again.
                if ((command & SENDCHECKOPT) != 0) {
                    sendPacket(from, Integer.toString(nextPacketNo()), RECVMSG, packetNo);
                }
                synchronized (received) {
                    // The key is the sender's address plus its packet number. A non-null previous
                    // value means the copy was seen before.
                    if (received.put(from + "/" + packetNo, Boolean.TRUE) != null) {
                        break; // a resent copy
                    }
                }
                listener.onMessage(toMessage(from, packetNo, login, host, command, extra));
                break;
            case RECVMSG:
                synchronized (waiting) {
                    try {
                        // Trailing NULs and whitespace are removed before parsing. A number that
                        // is not waiting leaves the set unchanged.
                        waiting.remove(Integer.valueOf(extra.trim().replace("\0", "")));
                    } catch (NumberFormatException e) {
                        // not one of ours
                    }
                    // Wakes every waiting sender. Each one checks again whether its own key is
                    // gone.
                    waiting.notifyAll();
                }
                break;
            case READMSG: {
                Member m;
                synchronized (members) {
                    m = (Member)members.get(from);
                }
                listener.onOpenNotice((m != null) ? m : newMember(from, login, host, command, extra));
                break;
            }
            default:
                // Unknown modes are only logged at debug level.
                logger.debug("Unknown command " + command + " from " + from);
        }
    }

    private Member newMember(InetSocketAddress from, String login, String host, int command, String extra)
    {
        // The first NUL-separated part is the user name and the second is the group. Any further
        // part is unused.
        String[] names = Tool.split(extra, '\0', 3);
        Member m = new Member(from);
        m.launchId = conf.getId();
        m.osUserName = login;
        m.computerName = host;
        // An empty user name falls back to the login name.
        m.userName = (names[0].length() == 0) ? login : names[0];
        m.group = (names.length > 1) ? names[1] : "";
        // Both flags are read from the command's option bits.
        m.isAbsence = (command & ABSENCEOPT) != 0;
        m.canReceiveFile = (command & FILEATTACHOPT) != 0;
        return m;
    }

    private Member putMember(InetSocketAddress from, String login, String host, int command, String extra)
    {
        Member m = newMember(from, login, host, command, extra);
        synchronized (members) {
            // An existing entry for the same address is replaced, which is how answers and absence
            // packets update a peer.
            members.put(from, m);
        }
        return m;
    }

    private Message toMessage(InetSocketAddress from, String packetNo, String login, String host, int command, String extra)
    {
        Member known;
        synchronized (members) {
            known = (Member)members.get(from);
        }
        Message msg = new Message();
        // A known peer's user name is preferred over the login name.
        msg.userName = (known != null) ? known.userName : login;
        msg.osUserName = login;
        msg.computerName = host;
        msg.ipAddress = from.getAddress().getHostAddress();
        msg.port = from.getPort();
        msg.launchId = conf.getId();
        msg.packetNo = packetNo;
        // The text is the extra up to the first NUL, with line breaks converted to LF. For
        // example, "hi\r\nyo\0x" gives "hi\nyo".
        int end = extra.indexOf('\0');
        msg.message = Tool.convertLineDelimiter((end == -1) ? extra : extra.substring(0, end), "\n");
        msg.sealed = (command & SECRETOPT) != 0;
        msg.autoReply = (command & AUTORETOPT) != 0;
        msg.setCurrentTime();
        return msg;
    }
}
