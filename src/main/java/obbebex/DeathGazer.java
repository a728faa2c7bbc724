/*
 * Watchdog daemon thread that ends the process once it has been the only thread in its thread
 * group and subgroups for several checks in a row.
 */
package obbebex;

import jp.selnolio.logging.Logger;

/**
 * 起動しているアプリケーションが死んでいないかを調べるクラス。
 */
public class DeathGazer extends Thread {
    private static final Logger logger = Logger.getLogger(DeathGazer.class);

    public DeathGazer()
    {
        setName("DeathGazer");
        setDaemon(true);
    }

    public void run()
    {
        int count = 0;
        try {
            while (true) {
                // Four consecutive one-thread checks, one second apart, reach exit: count goes 0,
                // 1, 2, 3 and exit runs when it is already 3; a check that sees more threads
                // resets it to 0.
                if (getApplicationThreadCount() == 1) {
                    if (count >= 3) {
                        exit();
                    }
                    count++;
                } else {
                    count = 0;
                }
                logger.info("Watching...");
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            logger.error("Interrupted while quitting.", e);
        }
    }

    /**
     * Counts threads in this thread's group and its subgroups; the four-slot array caps the result
     * at 4, which still tells 1 apart from more.
     */
    private int getApplicationThreadCount()
    {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        Thread[] ths = new Thread[4];
        return g.enumerate(ths, true);
    }

    private void exit() throws InterruptedException
    {
        logger.info("Application will exit after 1 second.");
        Thread.sleep(1000);
        System.exit(0);
    }
}
