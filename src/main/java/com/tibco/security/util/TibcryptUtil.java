package com.tibco.security.util;

import java.util.Arrays;

/**
 * Helpers for clearing sensitive data and comparing names.
 */
public final class TibcryptUtil
{
    /**
     * Null is ignored. The array keeps its length and only its contents become zero.
     */
    public static void wipe(byte[] data)
    {
        if (data != null)
            Arrays.fill(data, (byte) 0);
    }

    public static void wipe(char[] data)
    {
        if (data != null)
            Arrays.fill(data, '\0');
    }

    /**
     * Overwrites the contents, then empties the buffer.
     */
    public static void wipe(StringBuffer data)
    {
        if (data == null)
            return;
        // setLength alone would leave the old characters in the backing storage, so they are
        // overwritten first.
        for (int i = 0; i < data.length(); i++)
            data.setCharAt(i, '\0');
        data.setLength(0);
    }

    /**
     * Overwrites the contents, then empties the buffer.
     */
    public static void wipe(StringBuilder data)
    {
        if (data == null)
            return;
        for (int i = 0; i < data.length(); i++)
            data.setCharAt(i, '\0');
        data.setLength(0);
    }

    /**
     * Compares two strings, ignoring the case of ASCII letters only.
     *
     * @return true if both are null or equal so
     */
    public static boolean equalsIgnoreAsciiCase(String a, String b)
    {
        if (a == null || b == null)
            return a == b;
        // Folding never changes the length, so different lengths can be rejected at once.
        if (a.length() != b.length())
            return false;
        for (int i = 0; i < a.length(); i++)
        {
            char x = a.charAt(i), y = b.charAt(i);
            // Only A to Z are folded, so non-ASCII letters in different case stay unequal. The
            // default locale never affects the result.
            if (x >= 'A' && x <= 'Z') x += 'a' - 'A';
            if (y >= 'A' && y <= 'Z') y += 'a' - 'A';
            if (x != y)
                return false;
        }
        return true;
    }
}
