/*
 * Checks that Task.schedule shields a java.util.Timer from a task that throws, so later tasks on
 * the same timer still run.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskTest
{
    @Test
    public void failingTaskLeavesTheTimerRunning() throws Exception
    {
        Timer timer = new Timer(true);
        try {
            final CountDownLatch ran = new CountDownLatch(2);
            Task.schedule(timer, new Runnable() {
                public void run()
                {
                    ran.countDown();
                    // An uncaught exception in a plain TimerTask ends the Timer's thread, and the
                    // timer then refuses new tasks.
                    throw new IllegalStateException("task failure (expected by the test)");
                }
            }, 0);
            // Gives the first task time to run and throw before the second is scheduled.
            Thread.sleep(200);
            Task.schedule(timer, new Runnable() {
                public void run()
                {
                    ran.countDown();
                }
            }, 0);
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            timer.cancel();
        }
    }
}
