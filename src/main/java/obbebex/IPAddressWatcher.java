package obbebex;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.selnolio.tools.InetAddressUtils;

/**
 * Runs every few seconds and schedules its next run itself. A change of the local addresses
 * raises NetworkChanged; a gap between two runs far longer than the period, as after the computer
 * slept, raises Resumed.
 */
public class IPAddressWatcher implements Runnable {
    static final long PERIOD_MILLIS = 10 * 1000;
    /** A gap this many periods long counts as a sleep. */
    private static final int SLEEP_PERIODS = 6;

    private final ScheduledExecutorService scheduler;
    private final EventBroker broker;
    private Set addresses;
    private long lastRun;

    public IPAddressWatcher(ScheduledExecutorService scheduler, EventBroker broker)
    {
        this.scheduler = scheduler;
        this.broker = broker;
    }

    public void run()
    {
        try {
            long now = System.currentTimeMillis();
            Set current = new HashSet(Arrays.asList(InetAddressUtils.getLocalAddressesString()));
            if (lastRun != 0 && now - lastRun > PERIOD_MILLIS * SLEEP_PERIODS) {
                broker.notifyEvent(Events.Resumed, null);
            }
            if (addresses != null && !addresses.equals(current)) {
                broker.notifyEvent(Events.NetworkChanged, null);
            }
            addresses = current;
            lastRun = now;
        } finally {
            if (!scheduler.isShutdown()) {
                scheduler.schedule(this, PERIOD_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
    }
}
