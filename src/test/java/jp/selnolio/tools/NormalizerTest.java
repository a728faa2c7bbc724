/*
 * Checks that Normalizer.normalize composes a kana followed by a combining voiced or semi-voiced
 * sound mark just as the JDK's NFC form does, and passes lone marks, empty text and null through.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import org.junit.Test;

public class NormalizerTest
{
    @Test
    public void kanaWithCombiningMarksComposeAsNfcDoes()
    {
        // Spans the hiragana and katakana blocks; the message names any failing pair in hex.
        for (char c = 0x3041; c <= 0x30FF; c++)
        {
            for (char mark = 0x3099; mark <= 0x309A; mark++)
            {
                String s = "x" + c + mark;
                assertEquals(Integer.toHexString(c) + "+" + Integer.toHexString(mark),
                        java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC), Normalizer.normalize(s));
            }
        }
        assertEquals("がぱ", Normalizer.normalize("か\u3099は\u309A"));
        assertEquals("\u3099", Normalizer.normalize("\u3099"));
        assertEquals("", Normalizer.normalize(""));
        assertNull(Normalizer.normalize(null));
    }
}
