package jp.selnolio.tools;

import java.util.Timer;
import java.util.TimerTask;

import jp.selnolio.logging.Logger;

/**
 * Wrapper for scheduling applications.
 */
public class Task extends TimerTask
{
    private static final Logger logger = Logger.getLogger(Task.class);
    
    /** Wrapped task */
    private final Runnable task;
    
    /**
     * Create a new Task.
     * @param task wrapped task. 
     */
    public Task(Runnable task)
    {
        this.task = task;
    }
    
    /*
     * (non-Javadoc)
     * @see java.util.TimerTask#run()
     * 
     * This wrapper method catches and logs any exception thrown by the task.
     */
    public void run()
    {
        try
        {
            task.run();
        }
        catch(Throwable th)
        {
            logger.error("Error occurred.", th);
        }
    }
    
    /**
     * Start scheduling.
     * @param timer Timer
     * @param task task
     * @param delay delay millisecond.
     */
    public static void schedule(Timer timer, Runnable task, long delay){
        timer.schedule(new Task(task), delay);
    }
}
