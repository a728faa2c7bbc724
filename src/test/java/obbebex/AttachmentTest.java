/*
 * Checks Attachment ordering by position, the position encoding of platform indexes, equality of
 * duplicates, and the file lifecycle: creating a unique file, reading its size, moving it once
 * finished, writing its XML and deleting it.
 */
package obbebex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AttachmentTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds an attachment with only its position set.
     */
    private static Attachment at(int position)
    {
        Attachment a = new Attachment();
        a.position = position;
        return a;
    }

    @Test
    public void positionsSortWithUnplacedLast()
    {
        Attachment p0 = at(0), p2 = at(2), p5 = at(5), none = at(-1);
        List list = new ArrayList(Arrays.asList(new Attachment[] { none, p5, p0, p2 }));
        // Ascending order puts the unplaced -1 last; the descending order below is the exact
        // reverse, so -1 comes first.
        Collections.sort(list, new AttachmentPositionComparator(true));
        assertEquals(Arrays.asList(new Attachment[] { p0, p2, p5, none }), list);
        Collections.sort(list, new AttachmentPositionComparator(false));
        assertEquals(Arrays.asList(new Attachment[] { none, p5, p2, p0 }), list);

        Attachment inline = new Attachment();
        inline.setPlatformIndex(3);
        // Index 3 is stored as position -5, and a non-negative position such as 2 reads back as
        // index -1.
        assertEquals(-5, inline.position);
        assertEquals(3, inline.getPlatformIndex());
        assertEquals(-1, p2.getPlatformIndex());
        assertFalse(p0.equals(p2));
        assertTrue(p0.equals(p0.duplicate(true)));
        assertFalse(p0.equals(p0.duplicate(false)));
    }

    @Test
    public void fileIsCreatedUniqueMovedAndWritten() throws Exception
    {
        File dir = tmp.newFolder();
        File dest = new File(dir, "dest");
        dest.mkdir();
        new File(dest, "a.txt").createNewFile();

        Attachment a = new Attachment();
        a.type = Attachment.TYPE_FILE;
        a.name = "a.txt";
        assertTrue(a.create(dir));
        assertEquals(new File(dir, "a.txt").getAbsolutePath(), a.localPath);
        Attachment again = a.duplicate(false);
        assertTrue(again.create(dir));
        // The directory already holds a.txt, so the duplicate is named a(2).txt.
        assertEquals("a(2).txt", again.name);
        Files.write(again.getFile().toPath(), new byte[3]);
        assertTrue(again.getFileInfo());
        assertEquals(3, again.size);

        // Not moved while it is still transferring.
        a.status = Attachment.STATUS_CONNECTED;
        assertFalse(a.move(dest));
        a.status = Attachment.STATUS_FINISHED;
        assertTrue(a.move(dest));
        // dest already holds a.txt, so the moved file takes the name a(2).txt and the attachment's
        // name follows.
        assertEquals("a(2).txt", a.name);
        assertTrue(new File(dest, "a.txt").exists());

        StringWriter w = new StringWriter();
        a.writeXml(w);
        // A file attachment writes type 0 and, after the move, its absolute path in dest.
        assertEquals("<attacheditem><attachmentname>a(2).txt</attachmentname><attachmenttype>0</attachmenttype>"
                + "<attachmentpath>" + new File(dest, "a(2).txt").getAbsolutePath() + "</attachmentpath></attacheditem>", w.toString());
        assertTrue(a.delete());
        assertFalse(a.getFile().exists());
    }
}
