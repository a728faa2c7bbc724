package obbebex;

/**
 * Values that hold for this run of the application only and are never saved.
 */
public class RuntimeProperties {
    private volatile boolean quit;
    private volatile boolean absence;

    public boolean isQuit()
    {
        return quit;
    }

    public void setQuit(boolean quit)
    {
        this.quit = quit;
    }

    public boolean isAbsence()
    {
        return absence;
    }

    public void setAbsence(boolean absence)
    {
        this.absence = absence;
    }

    /**
     * True when the application runs under Java Web Start.
     */
    public boolean isSandBox()
    {
        return System.getProperty("javawebstart.version") != null;
    }

    public String getLoginName()
    {
        return System.getProperty("user.name");
    }
}
