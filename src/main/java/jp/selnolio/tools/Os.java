package jp.selnolio.tools;

import java.io.IOException;

/**
 * OS identifier.
 */
public class Os
{
    /** Windows category ID */
    public final static int WINDOWS = 1;
    /** Mac OS X category ID */
    public final static int MACOSX = 2;
    /** OTHER OR UNDEFINED category ID */
    public final static int OTHER = 0;
    /** Current OS category ID */
    private static int os;
    /** Current OS name */
    private static String osName;
    
    /**
     * Identify and initialize OS.
     */
    private static void initialize()
    {
        String osName_ = System.getProperty("os.name");
        if(osName_.indexOf("Windows") != -1)
        {
            os = WINDOWS;
            osName = "windows";
        }
        else if(osName_.indexOf("Mac") != -1)
        {
            os = MACOSX;
            osName = "mac";
        }
        else
        {
            os = OTHER;
            osName = "other";
        }
    }
    
    public Os()
    {
    }
    
    /**
     * Overwrite OS category.
     * @param id
     */
    public static void setId(int id)
    {
        os = id;
    }
    
    /**
     * Reset OS category.
     */
    public static void reset()
    {
        initialize();
    }
    
    /**
     * Get current OS category ID.
     * @return
     */
    public static int getId()
    {
        return os;
    }
    
    /**
     * Get current OS category name.
     * @return windows, mac or other
     */
    public static String getName()
    {
        return osName;
    }
    
    /**
     * Check the current OS is Windows or not.
     * @return
     */
    public static boolean isWindows()
    {
        if(os == WINDOWS){
            return true;
        }
        return false;
    }
    
    /**
     * Check the current OS is MacOS X or not.
     * @return
     */
    public static boolean isMacOSX()
    {
        if(os == MACOSX){
            return true;
        }
        return false;
    }
    
    /**
     * Check the current OS is the other or not.
     * @return
     */
    public static boolean isOther()
    {
        if(os == OTHER){
            return true;
        }
        return false;
    }
    
    /**
     * Sleep or shutdown current OS.
     * @param mode
     * @throws IOException
     * @throws InterruptedException
     */
    public static void shutdown(int mode) throws IOException, InterruptedException
    {
        String[] cmd = null;
        switch(mode)
        {
            case 0:
                return;
            case 1: // sleep (Windows)
                cmd = new String[]{System.getenv("windir") + "\\System32\\rundll32.exe", "powrprof.dll,SetSuspendState"};
                break;
            case 2: // shutdown (Windows)
                cmd = new String[]{"shutdown", "/s"};
                break;
            case 3: // sleep (Mac OS X)
                cmd = new String[]{"osascript", "-e", "tell application \"System Events\" to sleep"};
                break;
            case 4: // shutdown (Mac OS X)
                cmd = new String[]{"shutdown", "-h", "now"};
                break;
        }
        if(cmd != null){
            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor();
        }
    }
    
    public static int[] getOsVersion()
    {
        String v = System.getProperty("os.version", "");
        String[] vers = Tool.split(v, '.', -1);
        int[] result = new int[vers.length];
        for(int i = 0; i < vers.length; i++)
        {
            try{
                result[i] = Integer.parseInt(vers[i]);
            }catch(NumberFormatException ex){
                // non-numeric part counts as 0
                result[i] = 0;
            }
        }
        return result;
    }
    
    private static String platform;
    
    public static String getPlatform()
    {
        return platform;
    }
    
    public static void setPlatform(String platform)
    {
        Os.platform = platform;
    }
    
    static{
        initialize();
    }
}
