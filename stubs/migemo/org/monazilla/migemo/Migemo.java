/*
 * Stand-in for the Migemo library (package org.monazilla.migemo), an outside library that no
 * package registry serves. It keeps only what the program calls: clearDictionary,
 * loadDictionary and lookup, with a romaji-to-kana table of its own.
 */
package org.monazilla.migemo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Searches Japanese text by romaji: lookup("sakura") gives a regex matching "sakura", "さくら",
 * "サクラ" and every dictionary word whose reading starts with "さくら".
 */
public class Migemo
{
    /** Reading in hiragana to its words, sorted so that a prefix is a range of keys. */
    private static final TreeMap dictionary = new TreeMap();

    /** Romaji to hiragana. */
    private static final Map table = new HashMap();

    /** Longest romaji key of the table. */
    private static final int MAX_KEY = 4;

    private static final String VOWELS = "aiueo";

    static
    {
        // Regular rows: consonant + a, i, u, e, o (Hepburn and Kunrei spellings alike).
        String[] rows = {
            "", "あいうえお", "k", "かきくけこ", "s", "さしすせそ", "t", "たちつてと",
            "n", "なにぬねの", "h", "はひふへほ", "m", "まみむめも", "r", "らりるれろ",
            "g", "がぎぐげご", "z", "ざじずぜぞ", "d", "だぢづでど", "b", "ばびぶべぼ",
            "p", "ぱぴぷぺぽ", "x", "ぁぃぅぇぉ", "l", "ぁぃぅぇぉ",
        };
        for (int i = 0; i < rows.length; i += 2)
        {
            String c = rows[i];
            String kana = rows[i + 1];
            for (int v = 0; v < 5; v++)
            {
                table.put(c + VOWELS.charAt(v), kana.substring(v, v + 1));
            }
            // Contracted sounds: kya, kyu, kyo, kye as the i-kana with a small kana.
            if (c.length() > 0 && !c.equals("x") && !c.equals("l"))
            {
                String ki = kana.substring(1, 2);
                table.put(c + "ya", ki + "ゃ");
                table.put(c + "yu", ki + "ゅ");
                table.put(c + "yo", ki + "ょ");
                table.put(c + "ye", ki + "ぇ");
            }
        }
        // Hepburn spellings and the other common variants, as pairs.
        String[] pairs = {
            "shi", "し", "chi", "ち", "tsu", "つ", "fu", "ふ", "ji", "じ",
            "sha", "しゃ", "shu", "しゅ", "sho", "しょ", "she", "しぇ",
            "cha", "ちゃ", "chu", "ちゅ", "cho", "ちょ", "che", "ちぇ",
            "cya", "ちゃ", "cyu", "ちゅ", "cyo", "ちょ",
            "ja", "じゃ", "ju", "じゅ", "jo", "じょ", "je", "じぇ",
            "jya", "じゃ", "jyu", "じゅ", "jyo", "じょ",
            "ya", "や", "yu", "ゆ", "yo", "よ", "ye", "いぇ",
            "wa", "わ", "wi", "うぃ", "we", "うぇ", "wo", "を",
            "fa", "ふぁ", "fi", "ふぃ", "fe", "ふぇ", "fo", "ふぉ",
            "va", "ゔぁ", "vi", "ゔぃ", "vu", "ゔ", "ve", "ゔぇ", "vo", "ゔぉ",
            "xya", "ゃ", "xyu", "ゅ", "xyo", "ょ", "lya", "ゃ", "lyu", "ゅ", "lyo", "ょ",
            "xtu", "っ", "ltu", "っ", "xtsu", "っ", "ltsu", "っ", "xwa", "ゎ", "lwa", "ゎ",
            "nn", "ん", "n'", "ん", "xn", "ん", "-", "ー",
        };
        for (int i = 0; i < pairs.length; i += 2)
        {
            table.put(pairs[i], pairs[i + 1]);
        }
    }

    public static synchronized void clearDictionary()
    {
        dictionary.clear();
    }

    /**
     * Adds the lines of a UTF-8 file, each "reading&lt;TAB&gt;word&lt;TAB&gt;word...", the reading in
     * hiragana. Lines without a word are skipped, and a file that cannot be read adds nothing.
     */
    public static synchronized void loadDictionary(File file)
    {
        BufferedReader r = null;
        try
        {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null)
            {
                String[] fields = line.split("\t");
                if (fields.length < 2 || fields[0].length() == 0) continue;
                Set words = (Set)dictionary.get(fields[0]);
                if (words == null)
                {
                    words = new LinkedHashSet();
                    dictionary.put(fields[0], words);
                }
                for (int i = 1; i < fields.length; i++)
                {
                    if (fields[i].length() != 0) words.add(fields[i]);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (r != null)
            {
                try { r.close(); } catch (IOException ignore) { }
            }
        }
    }

    /**
     * A regex of quoted alternatives: the text as typed, its hiragana and katakana readings, and
     * the dictionary words whose reading starts with a hiragana reading. A romaji tail that is
     * not yet a whole kana ("sak") stands for every kana it can begin ("さか", "さき", ...).
     */
    public static synchronized String lookup(String str)
    {
        Set alternatives = new LinkedHashSet();
        alternatives.add(str);
        if (str.length() != 0)
        {
            List readings = toHiragana(str.toLowerCase());
            alternatives.addAll(readings);
            for (Iterator it = readings.iterator(); it.hasNext();)
            {
                alternatives.add(toKatakana((String)it.next()));
            }
            for (Iterator it = readings.iterator(); it.hasNext();)
            {
                String reading = (String)it.next();
                Map hits = dictionary.subMap(reading, reading + Character.MAX_VALUE);
                for (Iterator w = hits.values().iterator(); w.hasNext();)
                {
                    alternatives.addAll((Set)w.next());
                }
            }
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator it = alternatives.iterator(); it.hasNext();)
        {
            if (sb.length() != 0) sb.append('|');
            sb.append(Pattern.quote((String)it.next()));
        }
        return sb.toString();
    }

    /**
     * Converts romaji to hiragana; characters that are no romaji stay as they are. Gives one
     * reading, or one per kana that an unfinished tail can begin.
     */
    private static List toHiragana(String s)
    {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            char next = (i + 1 < s.length()) ? s.charAt(i + 1) : 0;
            // A doubled consonant, or the t of "tch", is a small tsu: "kitte", "matcha".
            if (c >= 'a' && c <= 'z' && VOWELS.indexOf(c) == -1 && c != 'n'
                    && (next == c || s.startsWith("tch", i)))
            {
                sb.append('っ');
                i++;
                continue;
            }
            // n before "n" and a vowel or y is ん, and the second n starts the next kana: "onna".
            if (c == 'n' && next == 'n' && i + 2 < s.length() && (VOWELS.indexOf(s.charAt(i + 2)) != -1 || s.charAt(i + 2) == 'y'))
            {
                sb.append('ん');
                i++;
                continue;
            }
            String kana = null;
            int len;
            for (len = Math.min(MAX_KEY, s.length() - i); len > 0; len--)
            {
                kana = (String)table.get(s.substring(i, i + len));
                if (kana != null) break;
            }
            if (kana != null)
            {
                sb.append(kana);
                i += len;
                continue;
            }
            String tail = s.substring(i);
            List starts = new ArrayList();
            for (Iterator it = table.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry)it.next();
                if (((String)e.getKey()).startsWith(tail)) starts.add(sb.toString() + e.getValue());
            }
            if (!starts.isEmpty()) return starts;
            // n before a consonant is ん: "kanji".
            sb.append(c == 'n' ? 'ん' : c);
            i++;
        }
        List result = new ArrayList();
        result.add(sb.toString());
        return result;
    }

    private static String toKatakana(String hiragana)
    {
        StringBuffer sb = new StringBuffer(hiragana);
        for (int i = 0; i < sb.length(); i++)
        {
            char c = sb.charAt(i);
            if (c >= 'ぁ' && c <= 'ゖ') sb.setCharAt(i, (char)(c + 0x60));
        }
        return sb.toString();
    }
}
