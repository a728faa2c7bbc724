/*
 * Checks CharCode's word-wise caret movement: each method takes a text, a caret offset and the
 * offset where that text's line starts, and returns the caret offset after crossing one run of
 * characters of the same kind.
 */
package jp.selnolio.tools;

import static org.junit.Assert.*;

import org.junit.Test;

public class CharCodeTest
{
    /**
     * Length of the platform line separator, which the caret crosses when it moves past either end
     * of the line.
     */
    private static final int EOL = System.getProperty("line.separator").length();

    @Test
    public void caretMovesForwardOverOneRun()
    {
        assertEquals(104, CharCode.getMovementOffsetForward("ひらがなabc", 100, 100));
        assertEquals(107, CharCode.getMovementOffsetForward("ひらがなabc", 104, 100));
        // At the line end the caret steps over the separator into the next line.
        assertEquals(107 + EOL, CharCode.getMovementOffsetForward("ひらがなabc", 107, 100));
        // The prolonged sound mark stays with katakana; the middle dot splits the words.
        assertEquals(4, CharCode.getMovementOffsetForward("コーヒー・カップ", 0, 0));
        assertEquals(5, CharCode.getMovementOffsetForward("コーヒー・カップ", 4, 0));
        assertEquals(2, CharCode.getMovementOffsetForward("人々です", 0, 0));
        assertEquals(4, CharCode.getMovementOffsetForward("Java語", 0, 0));
    }

    @Test
    public void caretMovesBackwardOverOneRun()
    {
        assertEquals(103, CharCode.getMovementOffsetBackward("abcカタカナ", 107, 100));
        assertEquals(100, CharCode.getMovementOffsetBackward("abcカタカナ", 103, 100));
        assertEquals(100 - EOL, CharCode.getMovementOffsetBackward("abcカタカナ", 100, 100));
        // With the caret and the line start both at 0 there is nothing before it, so the caret
        // stays where it is.
        assertEquals(0, CharCode.getMovementOffsetBackward("abc", 0, 0));
        assertEquals(5, CharCode.getMovementOffsetBackward("コーヒー・カップ", 8, 0));
        assertEquals(0, CharCode.getMovementOffsetBackward("コーヒー・カップ", 4, 0));
        assertEquals(2, CharCode.getMovementOffsetBackward("です人々", 4, 0));
    }
}
