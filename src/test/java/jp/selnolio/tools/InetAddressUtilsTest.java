/*
 * Checks how InetAddressUtils parses address strings with optional ports, how it orders addresses,
 * and the long value it derives from an address.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class InetAddressUtilsTest
{
    @Test
    public void addressAndPortAreParsed() throws Exception
    {
        InetAddress loop4 = InetAddress.getByName("127.0.0.1");
        InetAddress loop6 = InetAddress.getByName("::1");
        // A host without a port takes the default given as the second argument, 2425 here; an IPv6
        // address needs brackets to carry a port, and its hex digits may be upper case.
        assertEquals(new InetSocketAddress(loop4, 8080), InetAddressUtils.toInetSocketAddress("127.0.0.1:8080", 2425));
        assertEquals(new InetSocketAddress(loop4, 2425), InetAddressUtils.toInetSocketAddress("127.0.0.1", 2425));
        assertEquals(new InetSocketAddress(loop6, 2425), InetAddressUtils.toInetSocketAddress("::1", 2425));
        assertEquals(new InetSocketAddress(loop6, 99), InetAddressUtils.toInetSocketAddress("[::1]:99", 2425));
        assertEquals(new InetSocketAddress(InetAddress.getByName("fe80::a"), 99), InetAddressUtils.toInetSocketAddress("[FE80::A]:99", 2425));
        assertEquals(99, InetAddressUtils.toInetSocketAddress("localhost:99", 2425).getPort());
        // Port 0, ports above 65535 and text that is not a host all give null.
        assertNull(InetAddressUtils.toInetSocketAddress("127.0.0.1:0", 2425));
        assertNull(InetAddressUtils.toInetSocketAddress("127.0.0.1:65536", 2425));
        assertNull(InetAddressUtils.toInetSocketAddress("no host!", 2425));
        // getPort accepts leading zeros and maps null to -1.
        assertEquals(80, InetAddressUtils.getPort("080"));
        assertEquals(-1, InetAddressUtils.getPort(null));

        Set<InetSocketAddress> set = new HashSet<InetSocketAddress>();
        // The array form adds to the set only the entries that parse, skipping null, empty and
        // malformed ones and ports out of range, so two of the seven remain.
        InetAddressUtils.toInetSocketAddress(new String[] { "127.0.0.1", null, "", "[::1]:7", "bad entry", "127.0.0.2:70000", "[::2]:0" }, 2425, set);
        assertEquals(2, set.size());
        assertTrue(set.contains(new InetSocketAddress(loop4, 2425)));
        assertTrue(set.contains(new InetSocketAddress(loop6, 7)));
    }

    @Test
    public void addressesCompareByUnsignedBytesIpv4First()
    {
        // Bytes compare as unsigned values, so 200 sorts after 10; IPv4 sorts before IPv6, and
        // null sorts before anything.
        assertTrue(InetAddressUtils.compareIpAddress("127.0.0.10", "127.0.0.200") < 0);
        assertTrue(InetAddressUtils.compareIpAddress("127.0.0.200", "127.0.0.10") > 0);
        assertEquals(0, InetAddressUtils.compareIpAddress("127.0.0.1", "127.0.0.1"));
        assertTrue(InetAddressUtils.compareIpAddress("127.0.0.1", "::1") < 0);
        assertTrue(InetAddressUtils.compareIpAddress("::1", "127.0.0.1") > 0);
        assertTrue(InetAddressUtils.compareIpAddress(null, "127.0.0.1") < 0);
        assertTrue(InetAddressUtils.compareIpAddress("127.0.0.1", null) > 0);
        assertEquals(0, InetAddressUtils.compareIpAddress(null, null));
    }

    @Test
    public void addressValueFoldsUnsignedBytes() throws Exception
    {
        assertEquals(((200L << 24) | 127L) << 32, InetAddressUtils.getAddressValue(InetAddress.getByName("127.0.0.200")));
        assertEquals(0x01000000000002FFL, InetAddressUtils.getAddressValue(InetAddress.getByName("ff02::1")));
    }
}
