package obbebex.denki;
import obbebex.ipmsg.IPMessenger;
public class DenkiYohouClient extends IPMessenger {}
