package jp.selnolio.tools;

import java.io.File;

/**
 * Computer environment dependent/independent callback.
 */
public interface PathResolver
{
    /** Get application data store directory. (e.g. "C:\Documents and Settings\(user)\Application Data") */
    public abstract File getApplicationData();
    
    /** Get user's document store directory. (e.g. "C:\Documents and Settings\(user)\Personal") */
    public abstract File getMyDocuments();
    
    /**
     * Get application status storing directory. (normally getApplicationData()/(programname))
     * @return
     */
    public abstract File getProgramDirectory();
    
    /**
     * Get executable command line.
     * @return
     */
    public abstract String[] getExecutable();
    
    /**
     * Get JavaVM executable path.
     * @return
     */
    public abstract String getJavaPath();
}
