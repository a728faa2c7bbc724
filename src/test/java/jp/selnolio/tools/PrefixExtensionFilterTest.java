/*
 * Checks that PrefixExtensionFilter, used as a FileFilter, passes only regular files whose names
 * start with the prefix and end with the extension.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrefixExtensionFilterTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void onlyFilesWithPrefixAndExtensionPass() throws Exception
    {
        File dir = tmp.newFolder();
        String[] names = { "launch_1.properties", "launch_.properties", "launch_1.txt", "other.properties", "launch.properties" };
        for (int i = 0; i < names.length; i++)
        {
            new File(dir, names[i]).createNewFile();
        }
        // A directory with a matching name must still be rejected.
        new File(dir, "launch_dir.properties").mkdir();
        File[] found = dir.listFiles(new PrefixExtensionFilter("launch_", ".properties"));
        // listFiles gives no fixed order, so the result is sorted before comparing.
        Arrays.sort(found);
        assertArrayEquals(new File[] { new File(dir, "launch_.properties"), new File(dir, "launch_1.properties") }, found);
        // The name must hold prefix and extension without overlap.
        new File(dir, "ab").createNewFile();
        // "ab" has two characters, but prefix "ab" plus extension "b" need three, so it fails.
        assertFalse(new PrefixExtensionFilter("ab", "b").accept(new File(dir, "ab")));
    }
}
