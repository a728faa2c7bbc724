package obbebex;
import java.util.concurrent.ScheduledExecutorService;
public class IPAddressWatcher implements Runnable {
    public IPAddressWatcher(ScheduledExecutorService scheduler, EventBroker broker) {}
    public void run() {}
}
