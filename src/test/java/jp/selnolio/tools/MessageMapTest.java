/*
 * Checks MessageMap lookups in the default bundle and in a bundle passed to its constructor,
 * including formatting, missing keys and splitting values into arrays.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import java.util.ListResourceBundle;

import org.junit.Test;

public class MessageMapTest
{
    @Test
    public void getFormatsOnlyWithArgumentsAndReportsMissingKeys()
    {
        MessageMap mm = MessageMap.getMessageMap();
        assertEquals("The text is too long: at most 12 bytes.",
                mm.get("StringControlChecker.reason", new Object[] { Integer.valueOf(12) }));
        // A missing key or bundle comes back as readable text rather than as an exception.
        assertEquals("\"No.such.key\" not found.", mm.get("No.such.key"));
        assertEquals("Resource \"no_such_bundle\" not found.", MessageMap.getMessageMap("no_such_bundle").get("x"));

        MessageMap local = new MessageMap(new ListResourceBundle() {
            protected Object[][] getContents()
            {
                return new Object[][] { { "quote", "it's" }, { "args", "{0} of ''{1}''" }, { "bad", "{x}" }, { "list", "|a|b||c" }, { "empty", "" } };
            }
        });
        assertEquals("it's", local.get("quote"));
        // With arguments, even an empty array, the text goes through quote handling that drops a
        // lone apostrophe; without arguments it comes back as stored.
        assertEquals("its", local.get("quote", new Object[0]));
        assertEquals("1 of 'x'", local.get("args", new Object[] { "1", "x" }));
        // A pattern that cannot be formatted comes back with Illegal format: in front of it.
        assertEquals("Illegal format:{x}", local.get("bad", new Object[] { "1" }));
        // getArray splits on |, skipping the leading one but keeping an empty item between two in
        // a row; an empty value gives an empty array.
        assertArrayEquals(new String[] { "a", "b", "", "c" }, local.getArray("list"));
        assertEquals(0, local.getArray("empty").length);
    }
}
