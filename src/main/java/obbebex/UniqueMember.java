/*
 * Merges the Member entries of one user, one per running messenger, into a single table row. Each
 * messenger's launch ID goes into a sorted set, and those that can receive files also go into a
 * second set; the set sizes and the absence flag give the status. Identity comes from the IP
 * address or else the upper-cased computer name, and a clone shares both sets and keeps the
 * original's hash code.
 */
package obbebex;

import java.util.Iterator;
import java.util.TreeSet;

import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.Tool;

/**
 * 同一ユーザの複数のMemberをまとめたデータ。
 */
public class UniqueMember implements TableViewable, Cloneable {

    /** 不在か否か。 */
    private boolean isAbsence;

    /** ユーザ名。 多重ユーザの場合は、複数ユーザのメンバーから1つ値が選ばれる。 */
    private String userName;

    /** ユーザがログオンしているOSのユーザアカウント。 多重ユーザの場合は、複数ユーザのメンバーから1つ値が選ばれる。 */
    private String osUserName;

    /** マシン名。 多重ユーザの場合は、複数ユーザのメンバーから1つ値が選ばれる。 */
    private String computerName;

    /** IPアドレス。 多重ユーザの場合は、複数ユーザのメンバーから1つ値が選ばれる。 */
    private String ipAddress="";

    /** 所属グループ。 多重ユーザの場合は、複数ユーザのメンバーから1つ値が選ばれる。 */
    private String group;

    /** コピー元のhashCodeを設定する。 */
    private int clonedHashCode;

    /** このユーザのメッセンジャーの起動ID。 */
    private TreeSet launchIDs=new TreeSet();
    /**
     * Always a subset of launchIDs; getStatus asserts that its size never exceeds theirs.
     */
    private TreeSet fileReceivableLaunchIDs=new TreeSet();

    public UniqueMember(Member mem) {
        super();
        // With a null member every field keeps its default: empty sets, an empty IP address and
        // null names.
        if (mem==null) return;
        this.isAbsence=mem.isAbsence;
        this.userName=mem.userName;
        this.osUserName=mem.osUserName;
        this.computerName=mem.computerName;
        this.group=mem.group;
        this.ipAddress=mem.getIpAddress();
        assert (mem.launchId!=null);
        // Registers the first launch ID; the field values copied above are left as they are, since
        // addMessenger only fills empty name fields.
        addMessenger(mem);
    }

    /**
     * Adding an ID already present changes neither set, because they are TreeSets; computerName is
     * never updated here.
     */
    public void addMessenger(Member mem) {
        launchIDs.add(mem.launchId);
        if (mem.canReceiveFile) {
            fileReceivableLaunchIDs.add(mem.launchId);
        }
        if (mem.group!=null && (group==null || group.length()==0)) group=mem.group;
        if (userName==null || userName.length()==0) userName=mem.userName;
        if (osUserName==null || osUserName.length()==0) osUserName=mem.osUserName;
        // The condition holds whenever the stored address is null, empty or different, so the
        // latest member's IP address always replaces it.
        if (ipAddress==null || ipAddress.length()==0 || !ipAddress.equals(mem.getIpAddress())) ipAddress=mem.getIpAddress();
        // The absence flag always follows the most recently added messenger.
        isAbsence=mem.isAbsence;
    }

    /**
     * @return このユーザのメンバーの残りの数。
     */
    public int removeMessenger(Member mem) {
        // The removed member's absence flag is taken over; removing an unknown ID leaves both sets
        // unchanged, and a return of 0 means no messengers are left.
        this.isAbsence=mem.isAbsence;
        if (mem.canReceiveFile) fileReceivableLaunchIDs.remove(mem.launchId);
        launchIDs.remove(mem.launchId);
        return launchIDs.size();
    }

    public int getMessengerCount() {
        return launchIDs.size();
    }
    public int getFileReceivableMessengerCount() {
        return fileReceivableLaunchIDs.size();
    }

    /**
     * Fields are joined with ':', which cannot appear inside an encoded field because those
     * contain only '%' and digits.
     */
    public String toEncodedString() {
        final StringBuffer sb=new StringBuffer();
        sb.append(encode(userName)).append(':');
        sb.append(encode(osUserName)).append(':');
        sb.append(encode(computerName)).append(':');
        sb.append(encode(group));
        return sb.toString();
    }
    /**
     * Writes each character as '%' followed by its decimal char code, so "Ab" becomes "%65%98".
     */
    private static String encode(String name) {
        final StringBuffer sb=new StringBuffer();
        for (int i=0; i<name.length(); i++) {
            char c=name.charAt(i);
            sb.append('%').append((int)c);
        }
        return sb.toString();
    }

    /**
     * Two messengers with one file-receivable and isAbsence true give ABSENCE_FILE; with no
     * file-receivable messenger they give ABSENCE, and an empty set gives OFFLINE regardless of
     * the flag.
     */
    public int getStatus() {
        assert (getMessengerCount()>=getFileReceivableMessengerCount());
        if (getMessengerCount()==0) {
            return OFFLINE;
        }
        if (getFileReceivableMessengerCount()>0) {
            return isAbsence ?ABSENCE_FILE :ONLINE_FILE;
        }
        return isAbsence ?ABSENCE :ONLINE;
    }

    public static final int OFFLINE=0;
    public static final int ABSENCE=1;
    public static final int ABSENCE_FILE=2;
    public static final int ONLINE=3;
    public static final int ONLINE_FILE=4;

    /** 比較したり、集合を作ったりする場合の指標。IPアドレスがあればそれを、無ければコンピュータ名を使う。 */
    public String getIdentifier() {
        // Upper-casing makes computer names that differ only in letter case give the same
        // identifier.
        return ipAddress!=null && ipAddress.length()!=0 ?ipAddress :computerName.toUpperCase();
    }

    public String getIdentifierLong() {
        final StringBuffer sb=new StringBuffer();
        sb.append(osUserName).append('@').append(ipAddress);
        return sb.toString().toUpperCase();
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getGroup() {
        return group;
    }

    public String getOsUserName() {
        return osUserName;
    }

    public String getUserName() {
        return userName;
    }

    public void setComputerName(String computerName) {
        this.computerName=computerName;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress=ipAddress;
    }

    public void setGroup(String group) {
        this.group=group;
    }

    public void setOsUserName(String osUserName) {
        this.osUserName=osUserName;
    }

    public void setUserName(String userName) {
        this.userName=userName;
    }

    /**
     * Column numbers follow getRowStrings: 0 user name, 1 computer name, 2 group, 3 IP address;
     * each case breaks ties with two other fields, and an unknown column reports every pair as
     * equal.
     */
    public int compareBy(int column, UniqueMember um) {
        switch (column) {
            case 0: {
                int r;
                r=Tool.compareToIgnoreCase(userName, um.userName);
                if (r!=0) return r;
                r=Tool.compareToIgnoreCase(computerName, um.computerName);
                if (r!=0) return r;
                r=Tool.compareToIgnoreCase(group, um.group);
                return r;
            }
            case 1: {// computername
                int r=Tool.compareToIgnoreCase(computerName, um.computerName);
                if (r!=0) return r;
                r=Tool.compareToIgnoreCase(userName, um.userName);
                if (r!=0) return r;
                r=Tool.compareToIgnoreCase(group, um.group);
                return r;
            }
            case 2: {// group
                int r;
                r=Tool.compareToIgnoreCase(group, um.group);
                if (r!=0) return r;
                r=Tool.compareToIgnoreCase(computerName, um.computerName);
                if (r!=0) return r;
                r=Tool.compareToIgnoreCase(userName, um.userName);
                return r;
            }
            case 3: {// ipAddress
                int c=InetAddressUtils.compareIpAddress(ipAddress, um.ipAddress);
                if (c!=0) return c;
                c=Tool.compareToIgnoreCase(computerName, um.computerName);
                if (c!=0) return c;
                c=Tool.compareToIgnoreCase(userName, um.userName);
                return c;
            }
            default:
                return 0;
        }
    }

    /**
     * A shallow copy: the clone shares the same launch ID sets, so adding or removing messengers
     * on either object changes both.
     */
    public Object clone() {
        try {
            final UniqueMember c=(UniqueMember)super.clone();
            c.isAbsence=this.isAbsence;
            c.userName=this.userName;
            c.osUserName=this.osUserName;
            c.computerName=this.computerName;
            c.ipAddress=this.ipAddress;
            c.group=this.group;
            c.launchIDs=this.launchIDs;
            c.fileReceivableLaunchIDs=this.fileReceivableLaunchIDs;
            // Freezes the original's hash so the clone keeps hashing alike after its IP address or
            // computer name is changed through the setters.
            c.clonedHashCode=this.hashCode();
            return c;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public String toString() {
        final StringBuffer sb=new StringBuffer();
        sb.append("UniqueMember{");
        sb.append("isAbsence=").append(isAbsence);
        sb.append(", userName=").append(userName);
        sb.append(", osUserName=").append(osUserName);
        sb.append(", computerName=").append(computerName);
        sb.append(", ipAddress=").append(ipAddress);
        sb.append(", group=").append(group);
        sb.append(", clonedHashCode=").append(clonedHashCode);
        sb.append(", launchIDs={");
        for (Iterator itr=launchIDs.iterator(); itr.hasNext();) {
            final String id=(String)itr.next();
            sb.append(id);
            if (itr.hasNext()) sb.append(',');
        }
        sb.append('}');
        sb.append(", fileReceivableLaunchIDs={");
        for (Iterator itr=fileReceivableLaunchIDs.iterator(); itr.hasNext();) {
            final String id=(String)itr.next();
            sb.append(id);
            if (itr.hasNext()) sb.append(',');
        }
        sb.append("}}");
        return sb.toString();
    }

    public boolean equals(Object obj) {
        if (obj==null) return false;
        if (!(obj instanceof UniqueMember)) return false;
        // Equal hash codes alone count as equal; otherwise the identifiers are compared.
        if (hashCode()==obj.hashCode()) return true;
        return getIdentifier().equals(((UniqueMember)obj).getIdentifier());
    }

    public int hashCode() {
        // Zero marks an object that is not a clone, so its hash is computed from the current
        // identifier.
        return clonedHashCode!=0 ?clonedHashCode :getIdentifier().hashCode();
    }

    public String[] getRowStrings() {
        //Users, Computer Name, Group, IP Address
        return new String[] { userName, computerName, group, ipAddress };
    }

    /**
     * 送信先のメッセンジャーの起動IDを決める。attachedの場合はファイルを受信可能なものを優先する。
     */
    public String resolveMessenger(boolean attached, String firstId, String defaultId) {
        // Tries firstId, then defaultId, then the smallest file-receivable ID when attached, then
        // the smallest ID of all; with attached set, a candidate must also be file-receivable. For
        // IDs {a,b,c}, file-receivable {b}, attached, firstId a and defaultId c, the result is b.
        if (defaultId==null) throw new IllegalArgumentException("defaultId == null.");

        if (firstId!=null && launchIDs.contains(firstId)) {
            if (!attached) return firstId;
            else {
                if (fileReceivableLaunchIDs.contains(firstId)) return firstId;
            }
        }

        if (launchIDs.contains(defaultId)) {
            if (!attached) return defaultId;
            else {
                if (fileReceivableLaunchIDs.contains(defaultId)) return defaultId;
            }
        }

        if (attached) {
            if (!fileReceivableLaunchIDs.isEmpty()) {
                // TreeSet keeps the String IDs in natural order, so first() is the
                // lexicographically smallest.
                return (String)fileReceivableLaunchIDs.first();
            }
        }

        if (!launchIDs.isEmpty()) {
            return (String)launchIDs.first();
        }

        // Reached only when this user has no launch IDs left, so the returned ID is not one of its
        // messengers.
        return defaultId;
    }
}//public class
