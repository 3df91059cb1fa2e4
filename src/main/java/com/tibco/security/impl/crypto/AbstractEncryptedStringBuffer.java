/*
 * Protects a character string by packing each char into two bytes, high byte first, and handing
 * them to the subclass's createEncryptedByteArray. The resulting protected array is the only
 * state. Every reader goes through toCharArray, which decrypts and unpacks. Charset conversions
 * then go through HashCodeUtil. Temporary clear arrays are wiped with TibcryptUtil. An init must
 * run before any read, and each init replaces the stored array with a new one.
 */
package com.tibco.security.impl.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common code of the protected strings: the characters are kept, two bytes each, in a
 * protected byte array that the subclass creates.
 */
public abstract class AbstractEncryptedStringBuffer implements EncryptedStringBuffer
{
    protected static final Logger logger = LoggerFactory.getLogger(EncryptedStringBuffer.class);

    /**
     * Null until an init succeeds; toCharArray throws while it is null, and getSensitivity needs
     * it set.
     */
    private EncryptedByteArray value = null;

    /**
     * @param content the bytes to protect
     * @param sensitivity the sensitivity
     * @return a new protected byte array holding the content
     * @throws AXSecurityException security exception
     */
    protected abstract EncryptedByteArray createEncryptedByteArray(byte[] content, int sensitivity)
        throws AXSecurityException;

    /**
     * @return the protected byte array holding the characters
     */
    protected EncryptedByteArray getValue()
    {
        return value;
    }

    public void init(StringBuffer sb, int sensitivity) throws AXSecurityException
    {
        if (sb == null)
            throw new IllegalArgumentException("Input StringBuffer = null is not acceptable");
        char[] chars = new char[sb.length()];
        sb.getChars(0, chars.length, chars, 0);
        init(chars, sensitivity);
        // Runs only after the characters are protected. If init throws, the caller's buffer keeps
        // its contents.
        TibcryptUtil.wipe(sb);
    }

    public void init(char[] ca, int sensitivity) throws IllegalArgumentException, AXSecurityException
    {
        if (ca == null)
            throw new IllegalArgumentException("The input charArray = null is not acceptable");
        // Two bytes per char, high byte first. For example, '€' (0x20AC) becomes 0x20, 0xAC and
        // 'A' becomes 0x00, 0x41. A surrogate pair is stored as two chars, four bytes.
        byte[] bytes = new byte[ca.length * 2];
        for (int i = 0; i < ca.length; i++)
        {
            bytes[2 * i] = (byte) (ca[i] >> 8);
            bytes[2 * i + 1] = (byte) ca[i];
        }
        try
        {
            value = createEncryptedByteArray(bytes, sensitivity);
        }
        finally
        {
            // The packed clear bytes are wiped even when creating the protected array fails.
            TibcryptUtil.wipe(bytes);
        }
    }

    public void init(EncryptedStringBuffer cpy) throws IllegalArgumentException, AXSecurityException
    {
        if (cpy == null)
            throw new IllegalArgumentException("encryptedStringbuffer = null is not acceptable");
        // Decrypts the source's characters and re-protects them through this subclass's
        // createEncryptedByteArray, keeping the source's sensitivity.
        char[] chars = cpy.toCharArray();
        try
        {
            init(chars, cpy.getSensitivity());
        }
        finally
        {
            TibcryptUtil.wipe(chars);
        }
    }

    public abstract Object clone();

    public void wipe()
    {
        if (value != null)
            value.wipe();
    }

    public String toString()
    {
        char[] chars = null;
        try
        {
            chars = toCharArray();
            // The returned String holds the clear text and cannot be wiped. If decryption fails,
            // the error is logged and null is returned instead.
            return new String(chars);
        }
        catch (AXSecurityException e)
        {
            logger.error(e.toString(), e);
            return null;
        }
        finally
        {
            TibcryptUtil.wipe(chars);
        }
    }

    public EncryptedByteArray toEncryptedByteArray(String charsetName)
        throws UnsupportedEncodingException, AXSecurityException
    {
        // The bytes are in the named charset rather than the internal two-byte form. For example,
        // "A" in US-ASCII protects one byte, 0x41, not 0x00 0x41.
        byte[] bytes = toByteArray(charsetName);
        try
        {
            return createEncryptedByteArray(bytes, getSensitivity());
        }
        finally
        {
            TibcryptUtil.wipe(bytes);
        }
    }

    public EncryptedByteArray toEncryptedByteArray() throws AXSecurityException
    {
        byte[] bytes = toByteArray();
        try
        {
            return createEncryptedByteArray(bytes, getSensitivity());
        }
        finally
        {
            TibcryptUtil.wipe(bytes);
        }
    }

    public char[] toCharArray() throws AXSecurityException
    {
        if (value == null)
            throw new AXSecurityException("not initialized");
        byte[] bytes = value.getByteArray();
        // Reverses init's packing. For example, 0x20, 0xAC gives '€'. Integer division drops a
        // trailing odd byte.
        char[] chars = new char[bytes.length / 2];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) (((bytes[2 * i] & 0xFF) << 8) | (bytes[2 * i + 1] & 0xFF));
        TibcryptUtil.wipe(bytes);
        return chars;
    }

    public byte[] toByteArray(String charsetName) throws UnsupportedEncodingException, AXSecurityException
    {
        char[] chars = toCharArray();
        try
        {
            return HashCodeUtil.charToByte(chars, charsetName);
        }
        finally
        {
            TibcryptUtil.wipe(chars);
        }
    }

    public byte[] toASCIIByteArray() throws AXSecurityException
    {
        try
        {
            return toByteArray("US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            // The Java platform must support US-ASCII, so this path is not expected; it turns the
            // checked exception into an unchecked one.
            throw new RuntimeException("ASCII character encoding is not supported: " + e.toString());
        }
    }

    public byte[] toByteArray() throws AXSecurityException
    {
        char[] chars = toCharArray();
        try
        {
            return HashCodeUtil.charToByte(chars);
        }
        finally
        {
            TibcryptUtil.wipe(chars);
        }
    }

    public StringBuffer getStringBuffer() throws AXSecurityException
    {
        char[] chars = toCharArray();
        // The returned buffer holds clear characters and belongs to the caller, who should wipe it
        // after use.
        StringBuffer sb = new StringBuffer();
        sb.append(chars);
        TibcryptUtil.wipe(chars);
        return sb;
    }

    public int getSensitivity()
    {
        // Delegates to the protected array, so this needs a prior successful init.
        return value.getSensitivity();
    }
}
