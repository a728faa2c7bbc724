/*
 * Checks the Tool helpers: splitting strings and lines, decoding percent codes, writing escaped
 * XML elements, making file names valid and unique, moving files, quoting for CSV, Windows
 * arguments and command paths, quoting reply text, and reading a whole stream.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void splitKeepsEmptyPiecesAndHonoursMax()
    {
        // Unlike String.split, a trailing separator keeps its empty last piece.
        assertArrayEquals(new String[] { "a", "b", "" }, Tool.split("a,b,", ","));
        assertArrayEquals(new String[] { "" }, Tool.split("", ","));
        // A maximum of 2 leaves the remainder unsplit, later separators included.
        assertArrayEquals(new String[] { "a", "b::c" }, Tool.split("a::b::c", "::", 2));
        // A maximum of 0 means no limit.
        assertArrayEquals(new String[] { "a", "b", "", "c" }, Tool.split("a,b,,c", ',', 0));
        assertArrayEquals(new String[] { "a", "b,,c" }, Tool.split("a,b,,c", ',', 2));
        // Each line keeps its own ending, CRLF counting as one, and text ending in a newline gives
        // a final empty piece.
        assertArrayEquals(new String[] { "a\r\n", "b\r", "c\n", "" }, Tool.splitLines("a\r\nb\rc\n"));
    }

    @Test
    public void decodeTurnsPercentCodesIntoText()
    {
        // Each code is a decimal number: 65 and 66 give "AB", 12354 gives "あ" and 58 gives ":".
        assertEquals("AB", Tool.decode("%65%66"));
        assertEquals("あ:", Tool.decode("%12354%58"));
        assertEquals("", Tool.decode(""));
        try {
            Tool.decode("%6x");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void xmlElementsAreEscaped() throws IOException
    {
        StringWriter w = new StringWriter();
        Tool.writeElement(w, "name", "a<b>&\"c'");
        // A null value writes an empty element; booleans below write 1 or 0, and a color joins its
        // components with commas.
        Tool.writeElement(w, "none", (String)null);
        Tool.writeElement(w, "flag", true);
        Tool.writeElement(w, "flag", false);
        Tool.writeColor(w, "color", new int[] { 255, 128, 0 });
        assertEquals("<name>a&lt;b&gt;&amp;&quot;c&apos;</name><none></none><flag>1</flag><flag>0</flag>"
                + "<color>255,128,0</color>", w.toString());
    }

    @Test
    public void fileNamesAreMadeValidAndUnique() throws IOException
    {
        // The naming rules checked here apply only where Os.isOther holds; elsewhere the test is
        // skipped.
        Assume.assumeTrue(Os.isOther());
        assertEquals("a_b", Tool.validateFileName(" a/b "));
        // "." and ".." each get an underscore appended.
        assertEquals("._", Tool.validateFileName("."));
        assertEquals(".._", Tool.validateFileName(".."));
        // Only the last dot of the last path element counts, so the directory's ".d" is ignored.
        assertEquals(".gz", Tool.getExtention("a.d/b.tar.gz"));
        assertEquals("", Tool.getExtention("a.d/b"));

        File dir = tmp.newFolder();
        assertEquals("a.b.txt", Tool.createUniqueFile(dir, "a.b.txt", 3).getName());
        // Each taken name gets "(n)" before the last extension; with a limit of 3 the fourth call
        // finds no free name and returns null.
        assertEquals("a.b(2).txt", Tool.createUniqueFile(dir, "a.b.txt", 3).getName());
        assertEquals("a.b(3).txt", Tool.createUniqueFile(dir, "a.b.txt", 3).getName());
        assertNull(Tool.createUniqueFile(dir, "a.b.txt", 3));

        File sub = new File(dir, "sub");
        assertTrue(Tool.makeDirectory(sub));
        // An existing directory also counts as success.
        assertTrue(Tool.makeDirectory(sub));
        new File(sub, ".cfg").createNewFile();
        File moved = Tool.move(new File(dir, "a.b.txt"), sub, 2);
        assertEquals(new File(sub, "a.b.txt"), moved);
        File src = new File(dir, ".cfg");
        src.createNewFile();
        // ".cfg" is already taken in sub, and with nothing before its dot the "(2)" goes after the
        // whole name.
        assertEquals(".cfg(2)", Tool.move(src, sub, 2).getName());
    }

    @Test
    public void quotingForCsvCommandLinesAndReplies()
    {
        StringBuffer sb = new StringBuffer();
        Tool.escapeDoubleQuotation(sb, "a\"b");
        Tool.escapeDoubleQuotation(sb, null);
        // Each call adds a quoted field with inner quotes doubled, and null adds an empty quoted
        // field.
        assertEquals("\"a\"\"b\"\"\"", sb.toString());

        // A trailing backslash is doubled so it does not escape the closing quote.
        assertEquals("\"C:\\dir\\\\\"", Tool.escapeArgumentWindows("C:\\dir\\"));
        // Backslashes before a quote are doubled and the quote itself escaped: a\"b becomes
        // "a\\\"b".
        assertEquals("\"a\\\\\\\"b\"", Tool.escapeArgumentWindows("a\\\"b"));
        // A backslash not before a quote stays single.
        assertEquals("\"a\\b c\"", Tool.escapeArgumentWindows("a\\b c"));

        sb = new StringBuffer();
        Tool.quoteExecPath(sb, "/bin/true");
        sb.append('|');
        Tool.quoteExecPath(sb, "/my apps/x");
        sb.append('|');
        Tool.quoteExecPath(sb, "\"/my apps/x\"");
        // A path without spaces is left bare, one with a space is quoted, and one already quoted
        // is not quoted again.
        assertEquals("/bin/true|\"/my apps/x\"|\"/my apps/x\"", sb.toString());

        String nl = System.getProperty("line.separator");
        assertEquals("> a\n> b" + nl, Tool.getQuotedText("a\nb", "> ", false));
        // With the flag set, two line separators come first; text that already ends in a newline
        // gets none added.
        assertEquals(nl + nl + "> a\n", Tool.getQuotedText("a\n", "> ", true));
        assertEquals("", Tool.getQuotedText("", "> ", true));
    }

    @Test
    public void readCompleteGathersShortReadsIntoOneString() throws IOException
    {
        final byte[] data = "日本語のテキストとascii".getBytes("UTF-8");
        // A stream that hands out one byte per read, as a slow socket may.
        InputStream trickle = new InputStream() {
            int pos;
            public int read()
            {
                return pos < data.length ? data[pos++] & 0xFF : -1;
            }
            public int read(byte[] b, int off, int len)
            {
                if (pos >= data.length) return -1;
                b[off] = data[pos++];
                return 1;
            }
        };
        Charset utf8 = Charset.forName("UTF-8");
        // Many UTF-8 characters arrive split across one-byte reads, so the bytes must be gathered
        // before decoding.
        assertEquals("日本語のテキストとascii", Tool.readComplete(trickle, 4, utf8));
        byte[] eight = "12345678".getBytes("US-ASCII");
        // Eight bytes, exactly twice the 4 passed, and an empty stream are read whole too.
        assertEquals("12345678", Tool.readComplete(new ByteArrayInputStream(eight), 4, utf8));
        assertEquals("", Tool.readComplete(new ByteArrayInputStream(new byte[0]), 4, utf8));
    }
}
