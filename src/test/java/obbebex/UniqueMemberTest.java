/*
 * Checks UniqueMember, which joins the Members that one person runs as separate messengers, and
 * UniqueMemberComparator. Status follows the joined messengers: ONLINE, ONLINE_FILE when one can
 * receive files, the ABSENCE forms when they are absent, and OFFLINE when none are left.
 * resolveMessenger picks a launch id from a preferred id and a fallback. The comparator is checked
 * on each column, in both directions, with the chosen group first.
 */
package obbebex;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UniqueMemberTest
{
    /**
     * Every test member uses port 2425, and its OS user name is the lowercased user name.
     */
    private static Member member(String launchId, String user, String computer, String group, String ip, boolean file)
    {
        Member m = new Member(new InetSocketAddress(ip, 2425));
        m.launchId = launchId;
        m.userName = user;
        m.osUserName = user.toLowerCase();
        m.computerName = computer;
        m.group = group;
        m.canReceiveFile = file;
        return m;
    }

    @Test
    public void messengersOfOneUserDecideStatusAndTarget()
    {
        // Both members are the same person on the same computer, differing in launch id and file
        // ability.
        Member ip = member("ipmsg", "Ann", "PC1", "dev", "127.0.0.1", false);
        Member peta = member("peta", "Ann", "PC1", "dev", "127.0.0.1", true);
        UniqueMember um = new UniqueMember(ip);
        assertEquals(UniqueMember.ONLINE, um.getStatus());
        um.addMessenger(peta);
        assertEquals(UniqueMember.ONLINE_FILE, um.getStatus());
        assertEquals(2, um.getMessengerCount());

        // As asserted: the preferred id wins when it is joined; when a file-capable messenger is
        // required (true), the joined one that can receive files wins; with a null preference, a
        // joined id is chosen; with both ids null, the call throws.
        assertEquals("ipmsg", um.resolveMessenger(false, "ipmsg", "peta"));
        assertEquals("peta", um.resolveMessenger(true, "ipmsg", "other"));
        assertEquals("ipmsg", um.resolveMessenger(false, null, "other"));
        try {
            um.resolveMessenger(false, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        ip.isAbsence = true;
        // Adding ip again does not add a second entry: after the removal below, only one messenger
        // is left.
        um.addMessenger(ip);
        assertEquals(UniqueMember.ABSENCE_FILE, um.getStatus());
        peta.isAbsence = true;
        // removeMessenger returns how many messengers are left: 1 here, then 0.
        assertEquals(1, um.removeMessenger(peta));
        assertEquals(UniqueMember.ABSENCE, um.getStatus());
        assertEquals(0, um.removeMessenger(ip));
        assertEquals(UniqueMember.OFFLINE, um.getStatus());
        // With no messengers left, the fallback "other" is returned.
        assertEquals("other", um.resolveMessenger(true, "ipmsg", "other"));

        // Each character becomes % and its decimal code, for example "Ann" as %65%110%110, with
        // the user, OS user, computer and group joined by ':'.
        assertEquals("%65%110%110:%97%110%110:%80%67%49:%100%101%118", um.toEncodedString());
        assertEquals(um, new UniqueMember(member("x", "Bob", "PC9", "", "127.0.0.1", false)));
    }

    @Test
    public void comparatorSortsByColumnDirectionAndChosenGroupFirst()
    {
        UniqueMember a = new UniqueMember(member("l", "ann", "PC2", "sales", "127.0.0.200", false));
        UniqueMember b = new UniqueMember(member("l", "Bob", "pc1", "dev", "127.0.0.10", false));
        UniqueMember c = new UniqueMember(member("l", "carl", "PC3", "Dev", "127.0.0.9", false));
        List list = new ArrayList(Arrays.asList(new UniqueMember[] { c, a, b }));
        UniqueMemberComparator cmp = new UniqueMemberComparator();
        cmp.setSortDirection(1);

        // Column 0 is the user name, ignoring case: ann, Bob, carl. A direction of -1 reverses the
        // order.
        cmp.setSortColumn(0);
        Collections.sort(list, cmp);
        assertEquals(Arrays.asList(new UniqueMember[] { a, b, c }), list);
        cmp.setSortDirection(-1);
        Collections.sort(list, cmp);
        assertEquals(Arrays.asList(new UniqueMember[] { c, b, a }), list);

        cmp.setSortDirection(1);
        // Column 1 is the computer name, ignoring case: pc1, PC2, PC3, so b, a, c.
        cmp.setSortColumn(1);
        Collections.sort(list, cmp);
        assertEquals(Arrays.asList(new UniqueMember[] { b, a, c }), list);

        // Column 3 compares addresses by number, so .9 < .10 < .200 gives c, b, a, where comparing
        // them as text would put .10 first.
        cmp.setSortColumn(3);
        Collections.sort(list, cmp);
        assertEquals(Arrays.asList(new UniqueMember[] { c, b, a }), list);

        // Group column: the chosen group (any case) first, ties broken by computer name.
        cmp.setSortColumn(2);
        // "dev" and "Dev" tie on the group, so the computer name decides: pc1 (b) before PC3 (c).
        cmp.setGroup("SALES");
        Collections.sort(list, cmp);
        assertEquals(Arrays.asList(new UniqueMember[] { a, b, c }), list);
        // With no chosen group, dev/Dev sorts before sales, and b comes before c by computer name.
        cmp.setGroup(null);
        Collections.sort(list, cmp);
        assertEquals(Arrays.asList(new UniqueMember[] { b, c, a }), list);
    }
}
