/*
 * Carries the configuration that failed together with the message and cause, so a handler can tell
 * which launch configuration could not start.
 */
package obbebex;

/**
 * A launch configuration could not start.
 */
public class LaunchException extends Exception {
    private static final long serialVersionUID = 1L;

    private final LaunchConfiguration launchConfiguration;

    public LaunchException(String message, LaunchConfiguration launchConfiguration, Throwable cause)
    {
        super(message, cause);
        this.launchConfiguration = launchConfiguration;
    }

    public LaunchConfiguration getLaunchConfiguration()
    {
        return launchConfiguration;
    }
}
