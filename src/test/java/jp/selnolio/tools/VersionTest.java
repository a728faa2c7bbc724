/*
 * Checks Version: reading the bundled version resource, telling development stages apart, and
 * accepting a downloaded file only when it exists and both its MD5 and SHA1 entries for the
 * current platform match.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Properties;

import org.junit.Test;

public class VersionTest
{
    @Test
    public void bundledVersionIsRead()
    {
        Version v = Version.loadFromResource();
        assertEquals(100, v.getBuildNumberAsInt());
        assertEquals("GA", v.getStage());
        assertFalse(v.isDevelopmentStage());

        Properties p = new Properties();
        p.setProperty(Version.VERSION_STAGE, "beta");
        p.setProperty(Version.BUILD_NUMBER, "x");
        Version beta = new Version(p);
        // A "beta" stage counts as development, and an unparsable build number reads as -1.
        assertTrue(beta.isDevelopmentStage());
        assertEquals(-1, beta.getBuildNumberAsInt());
    }

    @Test
    public void fileIsValidOnlyWhenBothHashesMatch() throws Exception
    {
        File file = File.createTempFile("update", ".zip");
        FileOutputStream out = new FileOutputStream(file);
        out.write("new version".getBytes("US-ASCII"));
        out.close();
        byte[] bytes = "new version".getBytes("US-ASCII");
        String md5 = Tool.bytesToHexString(MessageDigest.getInstance("MD5").digest(bytes));
        String sha1 = Tool.bytesToHexString(MessageDigest.getInstance("SHA1").digest(bytes));

        Properties p = new Properties();
        // Hash entries are keyed by the platform name from Os, so the test builds the same key.
        String key = "download." + Os.getPlatform();
        p.setProperty(key + ".md5", "{MD5}" + md5.toLowerCase());
        p.setProperty(key + ".sha1", "{SHA1}" + sha1);
        Version v = new Version(p);
        v.setFile(file);
        // getFile hands back the absolute form of the file that was set.
        assertEquals(file.getAbsoluteFile(), v.getFile());
        assertTrue(v.validateFile(v.getFile()));

        // Replaces every occurrence of the first hex digit with A or B, whichever differs, so the
        // SHA1 no longer matches.
        p.setProperty(key + ".sha1", "{SHA1}" + sha1.replace(sha1.charAt(0), sha1.charAt(0) == 'A' ? 'B' : 'A'));
        assertFalse(v.validateFile(file));
        p.remove(key + ".sha1");
        // With the SHA1 entry gone, the MD5 alone is not enough.
        assertFalse(v.validateFile(file));
        assertFalse(v.validateFile(null));
        file.delete();
        assertFalse(v.validateFile(file));
        // Once the file is gone, getFile returns null.
        assertNull(v.getFile());
    }
}
