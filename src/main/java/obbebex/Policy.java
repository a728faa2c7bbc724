package obbebex;

import java.io.File;
import java.util.Properties;

import jp.selnolio.tools.MacOSXPathResolver;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.PathResolver;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.UnixPathResolver;
import jp.selnolio.tools.WindowsPathResolver;

/**
 * Site policy read from policy.properties or policy_default.properties: where the folders of the
 * application lie and what the user may change. A relative folder resolves against the
 * application data folder of the path resolver, the home folder on Unix.
 */
public class Policy {
    private final Properties prop;
    private final PathResolver pathResolver;

    public Policy(Properties prop)
    {
        this.prop = prop;
        if (Os.isWindows()) {
            pathResolver = new WindowsPathResolver();
        } else if (Os.isMacOSX()) {
            pathResolver = new MacOSXPathResolver();
        } else {
            pathResolver = new UnixPathResolver();
        }
    }

    public PathResolver getPathResolver()
    {
        return pathResolver;
    }

    private File getFolder(String key, String defaultPath)
    {
        File f = new File(prop.getProperty(key, defaultPath));
        return f.isAbsolute() ? f : new File(pathResolver.getApplicationData(), f.getPath());
    }

    public File getPreferenceLocation()
    {
        return getFolder("preference.location", ".obbebex");
    }

    public File getLaunchConfigurationPath()
    {
        return getFolder("launchConfiguration.path", ".obbebex/launch");
    }

    public File getMigemoDictionariesPath()
    {
        return getFolder("migemo.dictionaries.path", ".obbebex/migemo");
    }

    public File getUpdateDirectoryPath()
    {
        return getFolder("update.directory.path", ".obbebex/update");
    }

    public boolean canEditLaunchConfiguration()
    {
        return PropertiesUtils.getBoolean(prop, "launchConfiguration.editable", true);
    }
}
