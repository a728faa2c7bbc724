/*
 * Wraps one org.apache.log4j.Logger per call to getLogger and forwards every level method to it
 * unchanged, with or without a Throwable. The private constructor means instances come only from
 * getLogger.
 */
package jp.selnolio.logging;

/**
 * Thin wrapper over a log4j 1.2 logger, so the rest of the code names no logging library.
 */
public class Logger {
    private final org.apache.log4j.Logger logger;

    private Logger(org.apache.log4j.Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Each call builds a new wrapper, but log4j hands back the same underlying logger for the same
     * class name, so the level settings are shared.
     */
    public static Logger getLogger(Class clazz)
    {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    /**
     * Lets a caller skip building a costly debug message when that level is off.
     */
    public boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    public void debug(Object message)
    {
        logger.debug(message);
    }

    public void debug(Object message, Throwable t)
    {
        logger.debug(message, t);
    }

    public void info(Object message)
    {
        logger.info(message);
    }

    public void info(Object message, Throwable t)
    {
        logger.info(message, t);
    }

    public void warn(Object message)
    {
        logger.warn(message);
    }

    public void warn(Object message, Throwable t)
    {
        logger.warn(message, t);
    }

    public void error(Object message)
    {
        logger.error(message);
    }

    public void error(Object message, Throwable t)
    {
        logger.error(message, t);
    }

    public void fatal(Object message)
    {
        logger.fatal(message);
    }

    public void fatal(Object message, Throwable t)
    {
        logger.fatal(message, t);
    }
}
