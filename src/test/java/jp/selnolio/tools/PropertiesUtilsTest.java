/*
 * Checks PropertiesUtils: typed getters that read through a Properties defaults table and fall
 * back to a given default on bad or missing values, comma lists, loading and saving files and
 * classpath resources, and File and URL lookups.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesUtilsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void typedValuesFallBackToTheDefaultsTable()
    {
        Properties defaults = new Properties();
        defaults.setProperty("b", "true");
        defaults.setProperty("i", "42");
        defaults.setProperty("l", "9000000000");
        // Values live only in the defaults table, so the getters must read through getProperty
        // rather than the map itself.
        Properties prop = new Properties(defaults);
        assertTrue(PropertiesUtils.getBoolean(prop, "b", false));
        assertEquals(42, PropertiesUtils.getInt(prop, "i", -1));
        // 9000000000 is beyond the int range of 2147483647, so it needs the long getter.
        assertEquals(9000000000L, PropertiesUtils.getLong(prop, "l", -1));

        // Only "0" among digits is false; other words and empty give the default.
        prop.setProperty("b", "0");
        assertFalse(PropertiesUtils.getBoolean(prop, "b", true));
        PropertiesUtils.setBoolean(prop, "b", true);
        assertEquals("1", prop.getProperty("b"));
        assertTrue(PropertiesUtils.getBoolean(prop, "b", false));
        prop.setProperty("b", "false");
        // The word "false" reads as false even against a true default.
        assertFalse(PropertiesUtils.getBoolean(prop, "b", true));
        prop.setProperty("b", "yes");
        assertTrue(PropertiesUtils.getBoolean(prop, "b", true));
        prop.setProperty("b", "");
        assertFalse(PropertiesUtils.getBoolean(prop, "b", false));
        prop.setProperty("i", "x");
        // An unparsable number yields the given default rather than an exception.
        assertEquals(-1, PropertiesUtils.getInt(prop, "i", -1));
        prop.setProperty("l", "1.5");
        // "1.5" is not a whole number, so the long getter also gives the default.
        assertEquals(-1, PropertiesUtils.getLong(prop, "l", -1));
        assertEquals(7, PropertiesUtils.getInt(prop, "missing", 7));
    }

    @Test
    public void arraySplitsTrimsAndDropsDuplicates()
    {
        Properties prop = new Properties();
        prop.setProperty("ids", " a, b,,a ,c ");
        // Pieces are trimmed, empty ones dropped and the repeated "a" removed, keeping first-seen
        // order.
        assertArrayEquals(new String[] { "a", "b", "c" }, PropertiesUtils.getArray(prop, "ids", false));
        // With the flag set, duplicates stay but empty pieces are still dropped.
        assertArrayEquals(new String[] { "a", "b", "a", "c" }, PropertiesUtils.getArray(prop, "ids", true));
        // A missing key gives an empty array, not null.
        assertEquals(0, PropertiesUtils.getArray(prop, "none", false).length);
    }

    @Test
    public void filesAndResourcesLoadOverDefaults() throws Exception
    {
        File dir = tmp.newFolder();
        File file = new File(dir, "a.properties");
        Properties defaults = new Properties();
        defaults.setProperty("d", "default");
        // A file that does not exist yields null.
        assertNull(PropertiesUtils.getPropertiesFromFile(file, defaults));

        Properties out = new Properties();
        out.setProperty("k", "v");
        PropertiesUtils.saveProperties(file, out, "test");
        Properties in = PropertiesUtils.getPropertiesFromFile(file, defaults);
        assertEquals("v", in.getProperty("k"));
        // "d" comes from the defaults table handed to the loader, since the saved file holds only
        // "k".
        assertEquals("default", in.getProperty("d"));

        // Reads the bundled version resource from the test classpath.
        assertEquals("100", PropertiesUtils.getPropertiesFromResource("/version.properties", null).getProperty("build.number"));
        // A missing resource still gives Properties backed by the defaults, not null.
        assertEquals("default", PropertiesUtils.getPropertiesFromResource("/no-such.properties", defaults).getProperty("d"));

        // getFile checks existence only when asked; a folder passes only with dir set.
        in.setProperty("f", file.getPath());
        in.setProperty("dir", dir.getPath());
        in.setProperty("gone", new File(dir, "gone").getPath());
        assertEquals(file, PropertiesUtils.getFile(in, "f", true, false));
        assertNull(PropertiesUtils.getFile(in, "dir", true, false));
        assertEquals(dir, PropertiesUtils.getFile(in, "dir", true, true));
        assertNull(PropertiesUtils.getFile(in, "gone", true, true));
        assertNotNull(PropertiesUtils.getFile(in, "gone", false, false));
        in.setProperty("u", "not a url");
        assertNull(PropertiesUtils.getURL(in, "u"));
        in.setProperty("u", "http://localhost/x");
        assertEquals("localhost", PropertiesUtils.getURL(in, "u").getHost());
    }
}
