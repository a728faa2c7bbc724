package obbebex.petarou;

import obbebex.Protocol;
import obbebex.ipmsg.IPMessenger;

/**
 * The old Petarou messenger: its own protocol identity over the IP Messenger packet exchange, so
 * it talks to Petarou peers.
 */
public class PetaMessenger extends IPMessenger {
    private static final Protocol PROTOCOL = new Protocol("Petarou", "Petarou", 2424);

    public Protocol getProtocol()
    {
        return PROTOCOL;
    }
}
