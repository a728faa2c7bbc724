package obbebex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.PrefixExtensionFilter;
import jp.selnolio.tools.PropertiesUtils;

/**
 * The launch configurations, one file each in a folder.
 */
public class LaunchConfigurations {
    private static final Logger logger = Logger.getLogger(LaunchConfigurations.class);
    private static final String PREFIX = "launch_";
    private static final String EXTENSION = ".properties";

    private final File dir;
    private final List configurations = new ArrayList();
    private List startups = new ArrayList();
    /** Names of the files this instance read or wrote; those of other protocols stay untouched. */
    private final Set fileNames = new HashSet();

    public LaunchConfigurations(File dir)
    {
        this.dir = dir;
    }

    /**
     * Reads the configuration files of the folder, keeping only those of installed protocols.
     */
    public void loadLaunchConfigurations(boolean firsttime, Set installedSignatures)
    {
        configurations.clear();
        File[] files = dir.listFiles(new PrefixExtensionFilter(PREFIX, EXTENSION));
        if (files != null) {
            java.util.Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                try {
                    Properties p = PropertiesUtils.getPropertiesFromFile(files[i], null);
                    if (p == null) {
                        continue;
                    }
                    LaunchConfiguration conf = new LaunchConfiguration(p);
                    if (installedSignatures.contains(conf.getProtocol())) {
                        configurations.add(conf);
                        fileNames.add(files[i].getName());
                    } else {
                        logger.info("Protocol is not installed: " + files[i]);
                    }
                } catch (IOException e) {
                    logger.warn("Could not read " + files[i], e);
                }
            }
        }
        reloadStartups();
    }

    /**
     * The live list: additions and removals are saved by the next saveLaunchConfigurations.
     */
    public List getConfigurations()
    {
        return configurations;
    }

    /**
     * The valid configurations marked to start, as of the last reloadStartups.
     */
    public List getStartups()
    {
        return startups;
    }

    public void reloadStartups()
    {
        List list = new ArrayList();
        for (Iterator it = configurations.iterator(); it.hasNext();) {
            LaunchConfiguration conf = (LaunchConfiguration)it.next();
            if (conf.isValid() && conf.isStartup()) {
                list.add(conf);
            }
        }
        startups = list;
    }

    /**
     * Writes every configuration and deletes the files of those removed from the list.
     */
    public void saveLaunchConfigurations() throws IOException
    {
        Set names = new HashSet();
        for (Iterator it = configurations.iterator(); it.hasNext();) {
            LaunchConfiguration conf = (LaunchConfiguration)it.next();
            File f = new File(dir, PREFIX + conf.getId() + EXTENSION);
            PropertiesUtils.saveProperties(f, conf.getProperties(), "Obbebex launch configuration");
            names.add(f.getName());
        }
        for (Iterator it = fileNames.iterator(); it.hasNext();) {
            File f = new File(dir, (String)it.next());
            if (!names.contains(f.getName()) && f.exists() && !f.delete()) {
                throw new IOException("Could not delete " + f);
            }
        }
        fileNames.clear();
        fileNames.addAll(names);
    }
}
