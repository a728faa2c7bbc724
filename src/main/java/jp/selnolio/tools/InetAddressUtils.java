/*
 * Turns address strings into socket addresses, inspects the local network interfaces and builds
 * broadcast targets. Parsing tries an IPv4 pattern, then an IPv6 pattern (bare, or bracketed with
 * a port), then a host-name pattern. The helper for the matched pattern checks the port with
 * getPort and resolves the address with InetAddress.getByName, giving null on any failure. The
 * local-address checks and getLocalAddress rely on getLocalAddresses, which enumerates the
 * addresses of every interface. compareIpAddress gives an ordering and getAddressValue a numeric
 * key.
 */
package jp.selnolio.tools;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * InetAddress related utility
 *
 */
public class InetAddressUtils {

    public static InetSocketAddress toInetSocketAddress(String addrPort, int defaultPort) {

        // IP v4
        Pattern ptn = Pattern.compile("^(\\d+\\.\\d+\\.\\d+\\.\\d+)(:(\\d+))?$");
        Matcher m = ptn.matcher(addrPort);
        if (m.matches()) {
            return getMatchedAddress(defaultPort, m);
        }

        // IP v6
        ptn = Pattern.compile("^([0-9a-fA-F:%]+)|(\\[([0-9a-fA-F:%]+)\\]:(\\d+))$");
        // In the bare IPv6 form the whole string is the address and the port is always
        // defaultPort; only "[::1]:8080" style input carries a port. A host name made only of hex
        // letters, such as "cafe", matches here before the host-name pattern, but it resolves the
        // same way with defaultPort.
        m = ptn.matcher(addrPort);
        if (m.matches()) {
            return getMatchedAddressV6(defaultPort, m);
        }

        // Host name
        ptn = Pattern.compile("^([a-zA-Z0-9\\.\\-]+)(:(\\d+))?$");
        m = ptn.matcher(addrPort);
        if (m.matches()) {
            return getMatchedAddress(defaultPort, m);
        }
        // Reached for input such as an empty string, a name containing an underscore or a
        // bracketed address without a port.
        return null;
    }

    /**
     *
     * converts: String[PORT(s)] => Set[InetSocketAddress(s)]
     *
     * @param addrPort String representation of IPv4, IPv4:port, IPv6, [IPv6]:port, or host name
     * @param defaultPort default port to be used if no port specified in addrPort
     * @param socketAddrs Set instance to collect InetSocketAddress instances
     */
    public static void toInetSocketAddress(String[] addrPort, int defaultPort, Set<InetSocketAddress> socketAddrs) {

        // The patterns are compiled once and each matcher is reused through reset, in the same
        // order of tests as the single-string method.
        Pattern ptn4 = Pattern.compile("^(\\d+\\.\\d+\\.\\d+\\.\\d+)(:(\\d+))?$");
        Matcher m4 = ptn4.matcher("");

        Pattern ptn6 = Pattern.compile("^([0-9a-fA-F:%]+)|(\\[([0-9a-fA-F:%]+)\\]:(\\d+))$");
        Matcher m6 = ptn6.matcher("");

        Pattern ptnh = Pattern.compile("^([a-zA-Z0-9\\.\\-]+)(:(\\d+))?$");
        Matcher mh = ptnh.matcher("");

        // Null and empty elements are skipped; elements that match no pattern or fail to resolve
        // are dropped without notice. Because socketAddrs is a Set, two inputs naming the same
        // address and port end up as one entry.
        for (int i = 0; i < addrPort.length; i++) {
            if (addrPort[i] == null || addrPort[i].length() == 0) continue;

            // IP v4
            m4.reset(addrPort[i]);
            if (m4.matches()) {
                // A bad port or an unresolved name makes the helper return null, which is not added.
                addResolved(socketAddrs, getMatchedAddress(defaultPort, m4));
                continue;
            }

            // IP v6
            m6.reset(addrPort[i]);
            if (m6.matches()) {
                addResolved(socketAddrs, getMatchedAddressV6(defaultPort, m6));
                continue;
            }

            // Host name
            mh.reset(addrPort[i]);
            if (mh.matches()) {
                addResolved(socketAddrs, getMatchedAddress(defaultPort, mh));
                continue;
            }
        }
    }

    private static void addResolved(Set<InetSocketAddress> socketAddrs, InetSocketAddress addr) {
        if (addr != null) socketAddrs.add(addr);
    }

    /**
     * Group 1 is set only for the bare form, so a null group 1 means the bracketed form, whose
     * address is group 3 and port group 4.
     */
    private static InetSocketAddress getMatchedAddressV6(int defaultPort, Matcher m) {
        String addr = m.group(1);
        int portNum;
        if (addr == null) {
            addr = m.group(3);
            String port = m.group(4);
            portNum = getPort(port);
            if (portNum < 0) return null;
        } else {
            portNum = defaultPort;
        }

        InetAddress iaddr;
        try {
            iaddr = InetAddress.getByName(addr);
        } catch (UnknownHostException e) {
            return null;
        }
        return new InetSocketAddress(iaddr, portNum);
    }

    /**
     * The IPv4 and host-name patterns share one group layout: group 1 is the address and group 3
     * the digits after the colon, with group 2 holding the colon as well.
     */
    private static InetSocketAddress getMatchedAddress(int defaultPort, Matcher m) {
        String addr = m.group(1);
        String port = m.group(3);
        int portNum;
        if (port != null) {
            portNum = getPort(port);
            // An explicit but invalid port, e.g. "host:0" or "host:70000", yields null rather than
            // falling back to defaultPort.
            if (portNum < 0) return null;
        } else {
            portNum = defaultPort;
        }

        InetAddress iaddr;
        try {
            iaddr = InetAddress.getByName(addr);
        } catch (UnknownHostException e) {
            return null;
        }
        return new InetSocketAddress(iaddr, portNum);
    }

    /**
     * @param port port range is 1 - 65535
     * @return positive integer if a valid port can be extracted, otherwise a negative value
     */
    public static int getPort(String port) {
        // Examples: "80" gives 80, while "0", "65536" and "abc" give -1, and so does null, because
        // Integer.parseInt throws NumberFormatException for it.
        int portNum;
        try {
            portNum = Integer.parseInt(port);
            if (portNum <= 0 || portNum > 65535) return -1;
        } catch (NumberFormatException e) {
            return -1;
        }
        return portNum;
    }

    /**
     *
     * @return null if host name cannot be resolved
     */
    public static String getHostName() {
        InetAddress addr;
        try {
            addr = InetAddress.getLocalHost();
            // The name is upper-cased, so "myhost" comes back as "MYHOST"; on failure the stack
            // trace is printed and null returned.
            return addr.getHostName().toUpperCase();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *
     * @return null if host name cannot be resolved
     */
    public static String getHostNameEscaped() {
        String name = getHostName();
        // The name passed on is null when the lookup failed.
        return Tool.escapeColon(name);
    }

    public static String[] getLocalAddressesString() {
        // Yields one textual address per entry of getLocalAddresses, in the same order, and an
        // empty array when enumeration fails.
        InetAddress[] addrs = getLocalAddresses();
        String[] strs = new String[addrs.length];
        for (int i = 0; i < strs.length; i++) {
            strs[i] = addrs[i].getHostAddress();
        }
        return strs;
    }

    /**
     *
     * @return true if an address is one of the local NICs, or it is a loopback address
     */
    public static boolean isLocalAddress(InetAddress addr) {
        if (addr == null) throw new IllegalArgumentException("addr == null");
        // Loopback addresses are accepted without enumerating the interfaces; any other address
        // triggers a fresh enumeration on each call.
        if (addr.isLoopbackAddress()) return true;
        return isLocalAddress(addr, InetAddressUtils.getLocalAddresses());
    }

    /**
     *
     * @return true if an address is one of the local NICs, or it is a loopback address
     */
    public static boolean isLocalAddressCached(InetAddress addr, InetAddress[] localAddresses) {
        if (addr == null) throw new IllegalArgumentException("addr == null");
        // Same test against a snapshot held by the caller, which avoids enumerating interfaces for
        // every address; a null or empty snapshot means only loopback addresses count.
        if (addr.isLoopbackAddress()) return true;
        return isLocalAddress(addr, localAddresses);
    }

    private static boolean isLocalAddress(InetAddress addr, InetAddress[] localAddresses) {
        if (localAddresses == null || localAddresses.length == 0) return false;

        for (int i = 0; i < localAddresses.length; i++) {
            // InetAddress.equals compares the raw address, so a resolved host name matches the
            // interface address it resolves to.
            if (addr.equals(localAddresses[i])) {
                return true;
            }
        }
        return false;
    }

    public static InetAddress getLocalAddress(int number) {
        if (number < 0) return null;
        InetAddress[] localAddresses = getLocalAddresses();
        // An out-of-range index gives null instead of throwing.
        if (number >= localAddresses.length) return null;
        return localAddresses[number];
    }

    /**
     *
     * @return 4 or 6. returns -1 if no network connection found
     */
    public static int getIpVersion(InetAddress bindAddress) {
        if (bindAddress instanceof Inet4Address) return 4;
        if (bindAddress instanceof Inet6Address) return 6;
        // A null address, or one of neither type, falls back to the type of the local host
        // address.
        return getIpVersion();
    }

    /**
     *
     * @return 4 or 6. returns -1 if no network connection found
     */
    public static int getIpVersion() {
        int ipVersion = -1;
        try {
            InetAddress local = InetAddress.getLocalHost();
            if (local != null) {
                if (local instanceof Inet6Address) {
                    ipVersion = 6;
                } else if (local instanceof Inet4Address) {
                    ipVersion = 4;
                }
            }
        } catch (UnknownHostException e) {
        }
        // Stays -1 when the local host lookup fails or gives an address of neither type.
        return ipVersion;
    }

    /**
     * @param addressSet do not add InetSocketAddress object built from an InetAddress instance, otherwise remove duplicate InetAddress object in advance
     */
    public static void addDefaultBroadcastAddress(InetSocketAddress socketAddress, Set<InetSocketAddress> addressSet, boolean limitedBr, boolean directedBr) throws SocketException {
        // An unresolved socket address gives a null bindAddress, which takes the IPv4 path below.
        InetAddress bindAddress = socketAddress.getAddress();
        int port = socketAddress.getPort();

        if(bindAddress instanceof Inet6Address){
            // IPv6 has no broadcast, so only the link-local all-nodes group is added and the
            // broadcast flags are ignored.
            addressSet.add(new InetSocketAddress("ff02::1", port));
            return;
        }

        // Directed broadcasts need NetworkInterface.getInterfaceAddresses, which exists from Java
        // 6, hence the version flag.
        if(directedBr && Tool.javaVersion1_6_orHigher){
            //Directed broadcasts
            if(bindAddress == null || isDefaultRoute(bindAddress)){
                Enumeration<NetworkInterface> enu = NetworkInterface.getNetworkInterfaces();
                while(enu.hasMoreElements()){
                    NetworkInterface ni = enu.nextElement();
                    collectBroadcastAddressFromNI(ni, port, addressSet);
                }
            }else{
                NetworkInterface ni = NetworkInterface.getByInetAddress(bindAddress);
                if(ni != null){
                    collectBroadcastAddressFromNI(ni, port, addressSet);
                }
            }
        }

        //Limited broadcasts - dst: 255.255.255.255
        if(limitedBr){
            addressSet.add(new InetSocketAddress("255.255.255.255", port));
        }
    }

    static boolean isDefaultRoute(InetAddress addr){
        byte[] bytes = addr.getAddress();
        if(addr instanceof Inet4Address && bytes[0] == 0x00 && bytes[1] == 0x00 && bytes[2] == 0x00 && bytes[3] == 0x00){
            return true;
        }
        return false;
    }

    private static void collectBroadcastAddressFromNI(NetworkInterface ni, int port, Set<InetSocketAddress> addressSet) throws SocketException{
        // Interfaces that are down or loopback contribute nothing.
        if(!ni.isUp() || ni.isLoopback()) return;
        List<InterfaceAddress> iaddrs = ni.getInterfaceAddresses();
        for(int i = 0; i < iaddrs.size(); i++){
            InterfaceAddress iaddr = iaddrs.get(i);
            InetAddress br = iaddr.getBroadcast();
            // An IPv4 address without a broadcast, such as on a point-to-point link, adds nothing;
            // each IPv6 address adds ff02::1, which the Set keeps once per port.
            if(br != null){
                addressSet.add(new InetSocketAddress(br, port));
            }else{
                if(iaddr.getAddress() instanceof Inet6Address){
                    addressSet.add(new InetSocketAddress("ff02::1", port));
                }
            }
        }
    }

    private final static Charset iso8859_1 = Charset.forName("ISO-8859-1");

    public static String getDisplayName(NetworkInterface ni){
        if(Tool.javaVersion1_6_orHigher){
            // Encodes the display name to ISO-8859-1 bytes, one byte per character, then decodes
            // those bytes with the platform default charset. String.getBytes(Charset) exists only
            // from Java 6, so older runtimes pass the charset name and get null if it is
            // unsupported.
            return new String(ni.getDisplayName().getBytes(InetAddressUtils.iso8859_1));
        }else{
            try {
                return new String(ni.getDisplayName().getBytes(InetAddressUtils.iso8859_1.name()));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
    }

    /**
     * Includes loopback and IPv6 addresses and interfaces that are down. Gives an empty array when
     * no interface is found or enumeration throws SocketException.
     */
    public static InetAddress[] getLocalAddresses() {
        ArrayList<InetAddress> list = new ArrayList<InetAddress>();
        Enumeration<NetworkInterface> enu;
        try {
            enu = NetworkInterface.getNetworkInterfaces();
            if (enu == null) return new InetAddress[0];

            while (enu.hasMoreElements()) {
                NetworkInterface ni = enu.nextElement();
                Enumeration<InetAddress> enu2 = ni.getInetAddresses();
                while (enu2.hasMoreElements()) {
                    list.add(enu2.nextElement());
                }
            }

            return list.toArray(new InetAddress[list.size()]);
        } catch (SocketException e) {
            return new InetAddress[0];
        }
    }

    /**
     * Ordering: null before non-null; equal strings first give 0; an unresolvable string sorts
     * before a resolvable one, and two unresolvable strings are equal. IPv4 sorts before IPv6, and
     * within a family the address is compared byte by byte as unsigned values. Host names are
     * resolved with getByName, which may query DNS.
     */
    public static int compareIpAddress(String a, String b) {
        if (a != null && b != null) {
            if(a.equals(b)) return 0;

            InetAddress ipa = null;
            try {
                ipa = InetAddress.getByName(a);
            } catch (UnknownHostException e) {
                // do nothing
            }

            InetAddress ipb = null;
            try {
                ipb = InetAddress.getByName(b);
            } catch (UnknownHostException ignore) {
                if (ipa != null) {
                    return 1;
                }
                // neither a nor b can be resolved, return equal
                return 0;
            }

            if (ipa == null) {
                return -1;
            }
            boolean aIsIpv4 = ipa instanceof Inet4Address;
            boolean bIsIpv4 = ipb instanceof Inet4Address;

            if (!aIsIpv4 && bIsIpv4) {
                return 1;
            }
            if (aIsIpv4 && !bIsIpv4) {
                return -1;
            }

            byte[] ipaValue = ipa.getAddress();
            byte[] ipbValue = ipb.getAddress();

            for (int i = 0; i < ipaValue.length && i < ipbValue.length; i++) {
                int diff = Tool.unsignedByteToInt(ipaValue[i]) - Tool.unsignedByteToInt(ipbValue[i]);
                if (diff != 0) {
                    return diff;
                }
            }
            return 0;
        } else if (a == null && b != null) {
            return -1;
        } else if (a != null && b == null) {
            return 1;
        } else { // a == null && b == null
            return 0;
        }
    }

    /**
     * folds the address bytes into a long; IPv4 values are shifted into the upper 32 bits
     */
    public static long getAddressValue(InetAddress addr) {
        long result = 0;
        byte[] bytes = addr.getAddress();
        for (int i = 0; i < bytes.length; i++) {
            result ^= ((long) Tool.unsignedByteToInt(bytes[i])) << (i % 8) * 8;
        }
        if (bytes.length <= 4) result = result << 32;
        return result;
    }

}
