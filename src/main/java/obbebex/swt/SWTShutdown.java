package obbebex.swt;
import obbebex.*;
public class SWTShutdown implements Runnable {
    public SWTShutdown(SWTMainWindow main, RuntimeProperties rp) {}
    public void run() {}
}
