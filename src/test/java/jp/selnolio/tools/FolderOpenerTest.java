/*
 * Checks the command arrays that FolderOpener builds, without running them: the folder itself when
 * the second argument is false, and its parent when it is true.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FolderOpenerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandOpensTheFolderOrTheParentOfAFile() throws Exception
    {
        File dir = tmp.newFolder();
        File file = new File(dir, "a.txt");
        file.createNewFile();
        String parent = dir.getParentFile().getAbsolutePath();
        assertArrayEquals(new String[] { "nautilus", dir.getAbsolutePath() }, FolderOpener.openFolderCommandNautilus(dir, false));
        assertArrayEquals(new String[] { "nautilus", parent }, FolderOpener.openFolderCommandNautilus(dir, true));
        // For a file, and on the Mac path even for one that does not exist, the command opens the
        // folder that holds it.
        assertArrayEquals(new String[] { "nautilus", dir.getAbsolutePath() }, FolderOpener.openFolderCommandNautilus(file, false));
        assertArrayEquals(new String[] { "open", dir.getAbsolutePath() }, FolderOpener.openFolderCommandMacOSX(new File(dir, "missing"), false));
    }
}
