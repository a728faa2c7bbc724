/*
 * Launches an external tool configured in the preferences under a property prefix. openFile reads
 * the command, parameter template and working folder, builds one command line from the executable
 * and the expanded template, runs it, and blocks until the process exits.
 */
package obbebex;

import java.io.File;
import java.io.IOException;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.Tool;

public class ToolExecutor {
    final private AppPreferences pref;

    public ToolExecutor(AppPreferences pref) {
        this.pref=pref;
    }

    /**
     * file may be null, and then %f and %d expand to nothing.
     */
    public void openFile(String propertyPrefix, File file) {
        final String execStr=pref.getToolCommand(propertyPrefix);
        if (execStr==null || execStr.length()==0) {
            logger.warn("Executable file not specified.");
            return;
        }

        final String param=pref.getToolParameter(propertyPrefix);
        final File dir=pref.getToolWorkingFolderAsFile(propertyPrefix);

        final StringBuffer sb=new StringBuffer();
        Tool.quoteExecPath(sb, execStr);
        // This single space is the only separator between the executable and the expanded
        // parameters.
        sb.append(' ');

        // Expands the template: with file /tmp/a.txt, "-o %f" becomes "-o /tmp/a.txt", "%d"
        // becomes "/tmp", and "%%" becomes "%"; an unknown code such as "%x" and a trailing lone
        // "%" produce nothing.
        for (int i=0; i<param.length(); i++) {

            char c=param.charAt(i);
            switch (c) {
                case '%':
                    // Steps onto the code character; the loop's own i++ then moves past it.
                    i++;
                    if (i<param.length()) {
                        c=param.charAt(i);
                        switch (c) {
                            case 'f':
                                if (file!=null) sb.append(file.getAbsolutePath()); //ファイル名
                                break;
                            case 'd':
                                if (file!=null) {
                                    final File parent=file.getParentFile();
                                    if (parent!=null) {
                                        sb.append(parent.getAbsolutePath()); //親フォルダ名
                                    }
                                }
                                break;
                            case '%':
                                sb.append('%');
                                break;
                            default:
                        }
                    }
                    break;
                default:
                    sb.append(c);
            }//switch
        }//for
        final String command=sb.toString();

        try {
            logger.info(command);
            // A null environment makes the child inherit this process's environment; dir sets its
            // working folder.
            Process p=Runtime.getRuntime().exec(command, null, dir);
            // Blocks the calling thread until the tool exits; the exit value is not examined.
            p.waitFor();
        } catch (IOException e) {
            // Failures are only logged with the full command; the caller is not told.
            logger.error("Failed to execute:"+command, e);
        } catch (InterruptedException e) {
            logger.error("Failed to execute:"+command, e);
        }
    }

    static private final Logger logger=Logger.getLogger(ToolExecutor.class);
}
