package jp.selnolio.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obbebex.swt.SWTMainWindow;

/**
 * Get Unix path infos.
 */
public class UnixPathResolver extends AbstractPathResolver
{
    /**
     * Create a new UnixPathResolver.
     */
    public UnixPathResolver()
    {
    }
    
    /*
     * (non-Javadoc)
     * @see jp.selnolio.tools.PathResolver#getApplicationData()
     */
    public File getApplicationData()
    {
        return getHome();
    }
    
    /*
     * (non-Javadoc)
     * @see jp.selnolio.tools.PathResolver#getMyDocuments() 
     */
    public File getMyDocuments()
    {
        return getHome();
    }
    
    /**
     * Get home directory.
     * @return
     */
    private File getHome()
    {
        String home = System.getProperty("user.home");
        return new File(home);
    }
    
    /**
     * Get executable program name.
     * @return command line, e.g. java, jar path, etc.
     */
    public String[] getExecutable()
    {
        File dir = Tool.getProgramDirectory(getClass());
        if(dir == null)
        {
            return null;
        }
        
        // Is operated as jar?
        String classLocation = Tool.getClassLocation(SWTMainWindow.class);
        File jarPath = Tool.getJarPath(classLocation);
        
        if(jarPath != null)
        {
            // jar
            List args = new ArrayList();
            args.add(getJavaPath());
            args.add("-jar");
            args.add(jarPath.getAbsolutePath());
            return (String[])args.toArray(new String[ args.size() ]);
        }
        else
        {
            // class
            List args = new ArrayList();
            args.add(getJavaPath());
            args.add("-cp");
            args.add(System.getProperty("java.class.path"));
            args.add(SWTMainWindow.class.getName());
            return (String[])args.toArray(new String[ args.size() ]);
        }
    }
    
    /**
     * Search for a JavaVM path for initialization.
     * @return JavaVM path
     */
    public String getJavaPath()
    {
        String home = System.getProperty("java.home");
        File f = new File(home, "bin" + File.separatorChar + "java");
        return f.getAbsolutePath();
    }
}
