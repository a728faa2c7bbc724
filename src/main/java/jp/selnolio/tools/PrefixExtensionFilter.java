/*
 * Accepts only regular files whose name begins with the given prefix and ends with the given
 * extension.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.FileFilter;

public class PrefixExtensionFilter implements FileFilter
{
    private String prefix;
    private String extension;
    
    public PrefixExtensionFilter(String prefix, String extension)
    {
        this.prefix = prefix;
        this.extension = extension;
    }
    
    public boolean accept(File pathname)
    {
        if(!pathname.isFile())
        {
            return false;
        }
        // The name must be at least as long as both together, so they cannot overlap: with prefix
        // "log" and extension "log", a file named "log" is rejected.
        int length = prefix.length() + extension.length();
        String name = pathname.getName();
        if(name.length() < length)
        {
            return false;
        }
        if(!name.startsWith(prefix))
        {
            return false;
        }
        if(!name.endsWith(extension))
        {
            return false;
        }
        return true;
    }
}
