package com.brilator.mdt.util;

/**
 * Word helpers for display text.
 */
public class WordUtils
{
    /**
     * Upper-cases the first letter of each word, e.g. "north end" becomes "North End". Null stays
     * null.
     */
    public static String capitalize(String text)
    {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++)
        {
            if (i == 0 || Character.isWhitespace(sb.charAt(i - 1)))
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
        }
        return sb.toString();
    }
}
