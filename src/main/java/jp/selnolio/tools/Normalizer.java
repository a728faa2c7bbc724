package jp.selnolio.tools;

import java.util.Arrays;

/**
 * Composes kana followed by a combining (semi-)voiced sound mark (U+3099, U+309A)
 * into the single precomposed character.
 */
public class Normalizer
{
    private static final char[] separated3099 = {
            0, // Placeholder at index 0, never treated as a match; keeps the array sorted for binary search.
           
            0x3046, /* う */
            0x304B, /* か */
            0x304D, /* き */
            0x304F, /* く */
            0x3051, /* け */
            0x3053, /* こ */
           
            0x3055, /* さ */
            0x3057, /* し */
            0x3059, /* す */
            0x305B, /* せ */
            0x305D, /* そ */
           
            0x305F, /* た */
            0x3061, /* ち */
            0x3064, /* つ */
            0x3066, /* て */
            0x3068, /* と */
           
            0x306F, /* は */
            0x3072, /* ひ */
            0x3075, /* ふ */
            0x3078, /* へ */
            0x307B, /* ほ */
           
            0x309D, /* ゝ */
           
            0x30A6, /* ウ */
            0x30AB, /* カ */
            0x30AD, /* キ */
            0x30AF, /* ク */
            0x30B1, /* ケ */
            0x30B3, /* コ */
           
            0x30B5, /* サ */
            0x30B7, /* シ */
            0x30B9, /* ス */
            0x30BB, /* セ */
            0x30BD, /* ソ */
           
            0x30BF, /* タ */
            0x30C1, /* チ */
            0x30C4, /* ツ */
            0x30C6, /* テ */
            0x30C8, /* ト */
           
            0x30CF, /* ハ */
            0x30D2, /* ヒ */
            0x30D5, /* フ */
            0x30D8, /* ヘ */
            0x30DB, /* ホ */
           
            0x30EF, /* ワ */
            0x30F0, /* ヰ */
            0x30F1, /* ヱ */
            0x30F2, /* ヲ */
           
            0x30FD, /* ヽ */
    };
    
    private static final char[] separated309A = {
            0, // Placeholder at index 0, never treated as a match; keeps the array sorted for binary search.
            
            0x306F, /* は */
            0x3072, /* ひ */
            0x3075, /* ふ */
            0x3078, /* へ */
            0x307B, /* ほ */
            0x30CF, /* ハ */
            0x30D2, /* ヒ */
            0x30D5, /* フ */
            0x30D8, /* ヘ */
            0x30DB, /* ホ */
    };
    
    private static final char[] normalized = {
            0, // placeholder for index 0
            
            // 3099
            0x3094,      /* ゔ */
            
            0x304C,      /* が */
            0x304E,      /* ぎ */
            0x3050,      /* ぐ */
            0x3052,      /* げ */
            0x3054,      /* ご */
            
            0x3056,      /* ざ */
            0x3058,      /* じ */
            0x305A,      /* ず */
            0x305C,      /* ぜ */
            0x305E,      /* ぞ */
            
            0x3060,      /* だ */
            0x3062,      /* ぢ */
            0x3065,      /* づ */
            0x3067,      /* で */
            0x3069,      /* ど */
            
            0x3070,      /* ば */
            0x3073,      /* び */
            0x3076,      /* ぶ */
            0x3079,      /* べ */
            0x307C,      /* ぼ */
            
            0x309E,      /* ゞ */
            
            0x30F4,      /* ヴ */
            0x30AC,      /* ガ */
            0x30AE,      /* ギ */
            0x30B0,      /* グ */
            0x30B2,      /* ゲ */
            0x30B4,      /* ゴ */
            
            0x30B6,      /* ザ */
            0x30B8,      /* ジ */
            0x30BA,      /* ズ */
            0x30BC,      /* ゼ */
            0x30BE,      /* ゾ */
            
            0x30C0,      /* ダ */
            0x30C2,      /* ヂ */
            0x30C5,      /* ヅ */
            0x30C7,      /* デ */
            0x30C9,      /* ド */
            
            0x30D0,      /* バ */
            0x30D3,      /* ビ */
            0x30D6,      /* ブ */
            0x30D9,      /* ベ */
            0x30DC,      /* ボ */
            
            0x30F7,      /* ヷ */
            0x30F8,      /* ヸ */
            0x30F9,      /* ヹ */
            0x30FA,      /* ヺ */
            
            0x30FE,      /* ヾ */
             
            // 309A 49
            0x3071,  /* ぱ */
            0x3074,  /* ぴ */
            0x3077,  /* ぷ */
            0x307A,  /* ぺ */
            0x307D,  /* ぽ */
            0x30D1,  /* パ */
            0x30D4,  /* ピ */
            0x30D7,  /* プ */
            0x30DA,  /* ペ */
            0x30DD,  /* ポ */
    };

    
    public static String normalize(CharSequence str)
    {
        if(str == null) return null;
        
        int len = str.length();
        if(len == 0) return "";
        
        StringBuffer result = new StringBuffer(len);
        
        result.append(str.charAt(0));
        
        for(int i = 1; i < len ; i++)
        {
            char c = str.charAt(i);
            switch(c)
            {
                case 0x3099:
                {
                    char prev = str.charAt(i - 1);
                    int index = Arrays.binarySearch(separated3099, prev);
                    if(index > 0)
                    {
                        result.deleteCharAt(result.length() - 1);
                        result.append(normalized[index]);
                    }
                    else
                    {
                        result.append(c);
                    }
                    break;
                }   
                case 0x309A:
                {
                    char prev = str.charAt(i - 1);
                    int index = Arrays.binarySearch(separated309A, prev);
                    if(index > 0)
                    {
                        result.deleteCharAt(result.length() - 1);
                        result.append(normalized[index + 48]);
                    }
                    else
                    {
                        result.append(c);
                    }
                    break;
                }
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }
}
