package obbebex.petarou;
import obbebex.ipmsg.IPMessenger;
public class PetaMessenger extends IPMessenger {}
