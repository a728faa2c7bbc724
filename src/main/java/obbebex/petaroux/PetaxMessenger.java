package obbebex.petaroux;

import obbebex.Protocol;
import obbebex.ipmsg.IPMessenger;

/**
 * The PetarouX messenger: its own protocol identity over the IP Messenger packet exchange, so it
 * talks to PetarouX peers.
 */
public class PetaxMessenger extends IPMessenger {
    private static final Protocol PROTOCOL = new Protocol("PetarouX", "PetarouX", 2426);

    public Protocol getProtocol()
    {
        return PROTOCOL;
    }
}
