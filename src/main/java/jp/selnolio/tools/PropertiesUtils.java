package jp.selnolio.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

/**
 * Utilities for manipulating Properties.
 */
public class PropertiesUtils
{
    private static final String[] STRING_ARRAY = new String[0];

    /**
     * Get boolean value from properties.
     * @param prop
     * @param key
     * @param defaultValue default value
     * @return
     */
    public static boolean getBoolean(Properties prop, String key, boolean defaultValue)
    {
        String value = prop.getProperty(key);
        if(value == null || value.length() == 0)
        {
            return defaultValue;
        }
        if(Character.isDigit(value.charAt(0)))
        {
            return !value.equals("0"); // only a value "0" is false.
        }
        if(value.equals("true"))
        {
            return true;
        }
        else if(value.equals("false"))
        {
            return false;
        }
        else
        {
            return defaultValue;
        }
    }
    
    /**
     * Set boolean value to properties.
     * @param prop
     * @param key
     * @param tf
     */
    public static void setBoolean(Properties prop, String key, boolean tf)
    {
        prop.setProperty(key, tf ? "1" : "0");
    }
    
    /**
     * Get int value from properties.
     * @param prop
     * @param key
     * @param defaultValue default value
     * @return
     */
    public static int getInt(Properties prop, String key, int defaultValue)
    {
        String value = prop.getProperty(key);
        if(value == null)
        {
            return defaultValue;
        }
        try
        {
            return Integer.parseInt(value);
        }
        catch(NumberFormatException e)
        {
            return defaultValue;
        }
    }
    
    /**
     * Set int value to properties.
     * @param prop
     * @param key
     * @param value
     */
    public static void setInt(Properties prop, String key, int value)
    {
        prop.setProperty(key, Integer.toString(value));
    }
    
    /**
     * Get long value from properties.
     * @param prop
     * @param key
     * @param defaultValue default value
     * @return
     */
    public static long getLong(Properties prop, String key, long defaultValue)
    {
        String value = prop.getProperty(key);
        if(value == null)
        {
            return defaultValue;
        }
        try
        {
            return Long.parseLong(value);
        }
        catch(NumberFormatException e)
        {
            return defaultValue;
        }
    }
    
    /**
     * Set long value to properties.
     * @param prop
     * @param key
     * @param value
     */
    public static void setLong(Properties prop, String key, long value)
    {
        prop.setProperty(key, Long.toString(value));
    }
    
    /**
     * Get URL value from properties.
     * @param prop
     * @param key
     * @return URL value or null
     */
    public static URL getURL(Properties prop, String key)
    {
        String urlStr = prop.getProperty(key);
        if(urlStr == null)
        {
            return null;
        }
        try
        {
            return new URL(urlStr);
        }
        catch(MalformedURLException e)
        {
            return null;
        }
    }
    
    /**
     * Get File value from properties.
     * @param prop
     * @param key
     * @param exists if true check if file exists.
     * @param dir if true an existing directory is accepted as well
     * @return File value or null
     */
    public static File getFile(Properties prop, String key, boolean exists, boolean dir)
    {
        String fileStr = prop.getProperty(key);
        if(fileStr == null || fileStr.length() == 0)
        {
            return null;
        }
        File file = new File(fileStr);
        if(exists)
        {
            if(dir && file.isDirectory())
            {
                return file;
            }
            if(file.isFile())
            {
                return file;
            }
            return null;
        }
        else
        {
            return file;
        }
    }

    /**
     * Load a properties file.
     * @param file
     * @param defaults
     * @return Properties, or null if the file does not exist or cannot be read.
     * @throws IOException
     */
    public static Properties getPropertiesFromFile(File file, Properties defaults) throws IOException
    {
        if(!file.canRead())
        {
            return null;
        }
        
        InputStream in = new FileInputStream(file);
        return loadProperties(in, defaults);
    }
    
    /**
     * Load a properties from resources.
     * @param path
     * @param defaults
     * @return Properties, or empty properties if the resource does not exist or cannot be read.
     * @throws IOException
     */
    public static Properties getPropertiesFromResource(String path, Properties defaults) throws IOException
    {
        InputStream in = PropertiesUtils.class.getResourceAsStream(path);
        if(in == null)
        {
            return new Properties(defaults);
        }
        else
        {
            return loadProperties(in, defaults);
        }
    }
    
    /**
     * Load a properties from the input stream.
     * @param in
     * @param defaults
     * @return Loaded properties
     * @throws IOException
     */
    public static Properties loadProperties(InputStream in, Properties defaults) throws IOException
    {
        try
        {
            Properties prop = new Properties(defaults);
            prop.load(in);
            return prop;
        }
        finally
        {
            in.close();
        }
    }
    
    /**
     * Save a properties file.
     * @param file
     * @param prop
     * @param comments
     * @throws IOException
     */
    public static void saveProperties(File file, Properties prop, String comments) throws IOException
    {
        FileOutputStream fo = null;
        try
        {
            fo = new FileOutputStream(file);
            prop.store(fo, comments);
        }
        finally
        {
            if(fo != null)
            {
                fo.close();
            }
        }
    }
    
    /**
     * Get String array using comma separated value from properties.
     * @param prop
     * @param key
     * @param allowDuplication if true allow duplication, otherwise not.
     * @return
     */
    public static String[] getArray(Properties prop, String key, boolean allowDuplication)
    {
        String value = prop.getProperty(key, "");
        if(value.length() == 0)
        {
            return STRING_ARRAY;
        }
        
        String[] confIds = Tool.split(value, ',', 0);
        HashSet set = allowDuplication ? null : new HashSet();
        
        ArrayList result = new ArrayList(confIds.length);
        for( int i = 0; i < confIds.length; i++ )
        {
            confIds[ i ] = confIds[ i ].trim();
            if( confIds[ i ].length() == 0 ) continue;
            
            boolean notExists = allowDuplication ? true : set.add( confIds[ i ] );
            if( notExists ){
                result.add( confIds[ i ] );
            }
        }
        if(set != null) set.clear();
        return (String[])result.toArray(new String[ result.size() ]);
    }
}
