/*
 * Loads a temporary dictionary into the static Migemo dictionary and checks, for each romaji
 * query, which texts the compiled pattern finds. The dictionary is cleared before loading and
 * again in finally. This is needed because loadDictionary adds to whatever is already loaded, and
 * that state is shared with other tests.
 */
package org.monazilla.migemo;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

public class MigemoTest
{
    /** Compiled as SWTMainWindow.compileMigemo does. */
    private static Pattern compile(String str)
    {
        // Quoting the typed text keeps "a.b" from matching "axb", and CASE_INSENSITIVE lets
        // "SAKURA" and "Kanji" match.
        return Pattern.compile(Pattern.quote(str) + "|" + Migemo.lookup(str), Pattern.CASE_INSENSITIVE);
    }

    private static void assertFinds(String str, String[] texts, boolean found)
    {
        Pattern p = compile(str);
        for (int i = 0; i < texts.length; i++)
        {
            assertEquals(str + " in " + texts[i], found, p.matcher(texts[i]).find());
        }
    }

    @Test
    public void romajiFindsKanaReadingsAndDictionaryWords() throws Exception
    {
        File dict = File.createTempFile("migemo", ".dict");
        // The last line has no tab, so it is skipped.
        Files.write(dict.toPath(), "さくら\t桜\t佐倉\nさくらんぼ\t桜桃\nかんじ\t漢字\nno word line\n".getBytes(StandardCharsets.UTF_8));
        Migemo.clearDictionary();
        Migemo.loadDictionary(dict);
        try {
            // 桜桃 is found because its reading さくらんぼ starts with さくら, and サクラ is found through the
            // katakana reading.
            assertFinds("sakura", new String[] { "SAKURA", "夜桜", "佐倉市", "桜桃", "さくら", "サクラ" }, true);
            assertFinds("sakura", new String[] { "さくま", "sak" }, false);
            assertFinds("Kanji", new String[] { "漢字", "かんじ", "カンジ" }, true);
            // Hepburn and its variants, small tsu, n before a vowel, and an unfinished tail.
            assertFinds("shinbun", new String[] { "しんぶん" }, true);
            assertFinds("sinbun", new String[] { "シンブン" }, true);
            assertFinds("tsuchi", new String[] { "つち" }, true);
            assertFinds("tuti", new String[] { "つち" }, true);
            assertFinds("fuji", new String[] { "ふじ" }, true);
            assertFinds("huzi", new String[] { "ふじ" }, true);
            assertFinds("kitte", new String[] { "きって" }, true);
            assertFinds("matcha", new String[] { "まっちゃ" }, true);
            assertFinds("onna", new String[] { "おんな" }, true);
            // Traced: こ, then "nn" as ん, に, "chi" as ち and は.
            assertFinds("konnnichiha", new String[] { "こんにちは" }, true);
            assertFinds("kyouto", new String[] { "キョウト" }, true);
            // The tail "k" can begin か, き, く, け, こ, きゃ, きゅ and so on, so さけ and さきゅ match, and 佐倉
            // matches through the reading さくら. ん is not among these kana, so さん does not match.
            assertFinds("sak", new String[] { "さけ", "さきゅ", "佐倉" }, true);
            assertFinds("sak", new String[] { "さん" }, false);
            assertFinds("a.b", new String[] { "axb" }, false);

            Migemo.clearDictionary();
            assertFinds("sakura", new String[] { "桜" }, false);
        } finally {
            Migemo.clearDictionary();
            dict.delete();
        }
    }
}
