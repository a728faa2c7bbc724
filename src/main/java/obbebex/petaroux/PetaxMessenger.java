package obbebex.petaroux;
import obbebex.ipmsg.IPMessenger;
public class PetaxMessenger extends IPMessenger {}
