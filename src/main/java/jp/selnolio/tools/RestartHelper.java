/*
 * Declares update-from-file and restart operations, each of which may throw IOException.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.IOException;

public interface RestartHelper
{
    public abstract void update(File file) throws IOException;
    
    public abstract void restart() throws IOException;
}
