/*
 * Checks that SeparatedValueReader splits text into String[] records, on tab or a given separator,
 * honouring double quotes and line endings.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

public class SeparatedValueReaderTest
{
    @Test
    public void recordsSplitOnSeparatorWithQuotesAndLineEnds() throws Exception
    {
        // CRLF, LF and a lone CR each end a record; a quoted field may hold the separator or a
        // newline, a doubled quote stands for one quote, and an unclosed quote at end of input
        // keeps what was read.
        SeparatedValueReader r = new SeparatedValueReader(new StringReader(
                "a\tb\r\n\"c\td\"\t\"e\"\"f\"\n\tx\r\"g\nh\"\n\"open"));
        List records = r.readAllRecords();
        assertEquals(5, records.size());
        assertArrayEquals(new String[] { "a", "b" }, (String[])records.get(0));
        assertArrayEquals(new String[] { "c\td", "e\"f" }, (String[])records.get(1));
        // A leading tab gives an empty first field.
        assertArrayEquals(new String[] { "", "x" }, (String[])records.get(2));
        assertArrayEquals(new String[] { "g\nh" }, (String[])records.get(3));
        assertArrayEquals(new String[] { "open" }, (String[])records.get(4));

        SeparatedValueReader csv = new SeparatedValueReader(new StringReader("1,\"2,3\",4"), ',');
        assertArrayEquals(new String[] { "1", "2,3", "4" }, csv.readRecord());
        assertTrue(csv.isEof());
    }
}
