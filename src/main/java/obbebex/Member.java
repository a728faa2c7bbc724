/*
 * Holds a peer's socket address, fixed at construction, beside public fields the caller fills in;
 * the IP and port accessors read from that address.
 */
package obbebex;

import java.net.InetSocketAddress;

/**
 * One peer, seen through the launch configuration named by launchId.
 */
public class Member {
    public String launchId;
    public String userName;
    public String osUserName;
    public String computerName;
    public String group;
    public boolean isAbsence;
    public boolean canReceiveFile;

    private final InetSocketAddress address;

    public Member(InetSocketAddress address)
    {
        this.address = address;
    }

    public InetSocketAddress getAddress()
    {
        return address;
    }

    public String getIpAddress()
    {
        // For an unresolved address, getAddress returns null and this call throws
        // NullPointerException.
        return address.getAddress().getHostAddress();
    }

    public int getPort()
    {
        return address.getPort();
    }

    public String toString()
    {
        return "Member{" + userName + '@' + address + ", launchId=" + launchId + '}';
    }
}
