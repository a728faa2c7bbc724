/*
 * Checks that StringControlChecker's limit counts encoded bytes, not characters.
 */
package obbebex;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringControlCheckerTest
{
    @Test
    public void limitCountsEncodedBytes()
    {
        // The same three kana take 2 bytes each in Windows-31J (6, within the limit) and 3 each in
        // UTF-8 (9). An unknown charset passes even with a limit of 0.
        assertTrue(new StringControlChecker("Windows-31J", 6).checkValue("あいう"));
        assertFalse(new StringControlChecker("UTF-8", 6).checkValue("あいう"));
        assertTrue(new StringControlChecker("UTF-8", 9).checkValue("あいう"));
        assertTrue(new StringControlChecker("no-such-charset", 0).checkValue("abc"));
        assertEquals("The text is too long: at most 6 bytes.", new StringControlChecker("UTF-8", 6).getReason());
    }
}
