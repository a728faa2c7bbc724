/*
 * Wraps a Properties table under the key constants declared here, reading each value on demand
 * with a default when the key is absent, so edits made to the table through getProperties show at
 * once in the getters. The one-argument constructor shares the given table; the other creates a
 * fresh one and gives it an id.
 */
package obbebex;

import java.util.Properties;

import jp.selnolio.tools.PropertiesUtils;

/**
 * One launch configuration: a messenger protocol on a port, with its broadcast settings. The
 * values live in a Properties table, which the dialogs edit directly and which is saved as one
 * file.
 */
public class LaunchConfiguration {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String PROTOCOL = "protocol";
    public static final String PORT = "port";
    public static final String STARTUP = "startup";
    public static final String VALID = "valid";
    /** True: the application's broadcast settings apply; false: the ones below. */
    public static final String USE_DEFAULT_BROADCAST = "useDefaultBroadcast";
    public static final String BROADCAST = "broadcast";
    public static final String LIMITED_BROADCAST = "limitedBroadcast";
    public static final String DIRECTED_BROADCAST = "directedBroadcast";

    private final Properties properties;

    public LaunchConfiguration(Properties properties)
    {
        this.properties = properties;
    }

    /**
     * A new configuration with an id of its own.
     */
    public LaunchConfiguration()
    {
        this(new Properties());
        // The id is the current time in base 36 followed by a random number from 0 to 1295, which
        // is 36 squared minus one, so one or two base-36 digits.
        properties.setProperty(ID, Long.toString(System.currentTimeMillis(), 36) + Integer.toString((int)(Math.random() * 1296), 36));
    }

    public Properties getProperties()
    {
        return properties;
    }

    public String getId()
    {
        // Missing text values read as "".
        return properties.getProperty(ID, "");
    }

    public String getName()
    {
        return properties.getProperty(NAME, "");
    }

    public String getProtocol()
    {
        return properties.getProperty(PROTOCOL, "");
    }

    public int getPort()
    {
        // 0 is passed as the default when the port is absent.
        return PropertiesUtils.getInt(properties, PORT, 0);
    }

    public boolean isStartup()
    {
        // A configuration without the key counts as started at launch.
        return PropertiesUtils.getBoolean(properties, STARTUP, true);
    }

    public boolean isValid()
    {
        // Missing means valid; setIsValid writes the flag back into the shared table.
        return PropertiesUtils.getBoolean(properties, VALID, true);
    }

    public void setIsValid(boolean valid)
    {
        PropertiesUtils.setBoolean(properties, VALID, valid);
    }

    public boolean useDefaultBroadcast()
    {
        // Absent means the application's broadcast settings apply.
        return PropertiesUtils.getBoolean(properties, USE_DEFAULT_BROADCAST, true);
    }

    public String[] getBroadcastAddresses()
    {
        return PropertiesUtils.getArray(properties, BROADCAST, true);
    }

    public boolean getLimitedBroadcast()
    {
        return PropertiesUtils.getBoolean(properties, LIMITED_BROADCAST, true);
    }

    public boolean getDirectedBroadcast()
    {
        return PropertiesUtils.getBoolean(properties, DIRECTED_BROADCAST, false);
    }

    public String toString()
    {
        // For name "Office", protocol "abc" and port 2425 this gives "Office (abc:2425)".
        return getName() + " (" + getProtocol() + ':' + getPort() + ')';
    }
}
