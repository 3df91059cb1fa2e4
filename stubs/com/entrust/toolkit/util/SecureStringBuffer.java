// Stand-in for the Entrust toolkit's com.entrust.toolkit.util.SecureStringBuffer, written from its
// callers (impl/entrust61/EntrustIdentity, providers/TIBCOCtxWrapper, the stand-in User): text such
// as a password kept in a SecureByteArray (UTF-16BE) rather than in clear.
package com.entrust.toolkit.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SecureStringBuffer {
    private final SecureByteArray text;

    public SecureStringBuffer(StringBuffer sb) {
        char[] chars = new char[sb.length()];
        sb.getChars(0, chars.length, chars, 0);
        ByteBuffer bytes = StandardCharsets.UTF_16BE.encode(CharBuffer.wrap(chars));
        byte[] b = new byte[bytes.remaining()];
        bytes.get(b);
        text = new SecureByteArray(b, 1);
        Arrays.fill(chars, '\0');
        Arrays.fill(b, (byte) 0);
    }

    public SecureStringBuffer(String s) {
        this(new StringBuffer(s));
    }

    /** @return a copy of the text */
    public char[] toCharArray() {
        byte[] b = text.getByteArray();
        char[] chars = new char[b.length / 2];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) ((b[2 * i] & 0xff) << 8 | b[2 * i + 1] & 0xff);
        Arrays.fill(b, (byte) 0);
        return chars;
    }

    /** @return a copy of the text */
    public StringBuffer getStringBuffer() {
        char[] chars = toCharArray();
        StringBuffer sb = new StringBuffer().append(chars);
        Arrays.fill(chars, '\0');
        return sb;
    }
}
