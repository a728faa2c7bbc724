package obbebex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The members online, each peer seen through each launch configuration, grouped into
 * UniqueMembers by their identifier.
 */
public class Members {
    private final AppPreferences pref;
    private final List members = new ArrayList();
    /** Identifier to UniqueMember. */
    private final Map uniques = new LinkedHashMap();

    public Members(AppPreferences pref)
    {
        this.pref = pref;
    }

    private static String identifier(Member m)
    {
        String ip = m.getIpAddress();
        return (ip != null && ip.length() != 0) ? ip : m.computerName.toUpperCase();
    }

    private Member find(Member m)
    {
        for (Iterator it = members.iterator(); it.hasNext();) {
            Member e = (Member)it.next();
            if (e.getAddress().equals(m.getAddress()) && e.launchId.equals(m.launchId)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Adds the member, or replaces the one of the same address and launch id.
     */
    public synchronized void add(Member m)
    {
        remove(m);
        members.add(m);
        UniqueMember u = (UniqueMember)uniques.get(identifier(m));
        if (u == null) {
            uniques.put(identifier(m), new UniqueMember(m));
        } else {
            u.addMessenger(m);
        }
    }

    public synchronized void remove(Member m)
    {
        Member old = find(m);
        if (old == null) {
            return;
        }
        members.remove(old);
        UniqueMember u = (UniqueMember)uniques.get(identifier(old));
        if (u != null && u.removeMessenger(old) == 0) {
            uniques.remove(identifier(old));
        }
    }

    /**
     * A copy of the list of UniqueMembers.
     */
    public synchronized List getUniqueMembers()
    {
        return new ArrayList(uniques.values());
    }

    /**
     * @return the member behind the UniqueMember that is seen through launchId, or null
     */
    public synchronized Member getMember(UniqueMember u, String launchId)
    {
        for (Iterator it = members.iterator(); it.hasNext();) {
            Member m = (Member)it.next();
            if (m.launchId.equals(launchId) && identifier(m).equals(u.getIdentifier())) {
                return m;
            }
        }
        return null;
    }

    public synchronized void clear()
    {
        members.clear();
        uniques.clear();
    }
}
