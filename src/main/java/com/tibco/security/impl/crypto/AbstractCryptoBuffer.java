/*
 * Keeps a byte array only in encrypted form and decrypts a fresh copy each time one is asked for.
 * Each call to init(byte[], int) has the subclass generate a key, then encrypt the bytes with it
 * through performCipherImplFunction. The stream and copy initializers gather clear bytes, pass
 * them to that same init and zero them afterwards. getByteArray reverses the cipher on the stored
 * data. wipe zeroes the stored data, so a later read throws until init runs again.
 */
package com.tibco.security.impl.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common code of the protected byte arrays: the data is kept encrypted with a key
 * that each instance generates for itself, and is decrypted on demand.
 */
public abstract class AbstractCryptoBuffer implements EncryptedByteArray
{
    private static final long serialVersionUID = -2717604523516327306L;

    protected static final Logger logger = LoggerFactory.getLogger(EncryptedByteArray.class);

    /**
     * Only stored here, for subclasses to use when generating keys or IVs; this class never reads
     * it itself.
     */
    protected SecureRandom mySecureRandom;

    /**
     * Null before the first init and after wipe; getByteArray throws in both states.
     */
    private byte[] encryptedData = null;

    /**
     * Stored exactly as given, with no range check, and copied along by init(EncryptedByteArray).
     */
    private int sensitivity;

    protected AbstractCryptoBuffer(SecureRandom sr) throws AXSecurityException
    {
        mySecureRandom = sr;
    }

    /**
     * Encrypts or decrypts with this instance's key.
     *
     * @param buf the data
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @return the result
     * @throws AXSecurityException if the cipher fails
     */
    protected abstract byte[] performCipherImplFunction(byte[] buf, int mode) throws AXSecurityException;

    /**
     * Generates this instance's key.
     *
     * @throws GeneralSecurityException if no key can be generated
     */
    protected abstract void generateSecretKey() throws GeneralSecurityException;

    public void init(byte[] bytes, int sensitivity) throws AXSecurityException
    {
        if (bytes == null)
            throw new IllegalArgumentException("byteArray = null is not acceptable");
        try
        {
            // The key comes before encryption. If it fails, the earlier data and sensitivity stay
            // unchanged, because neither field has been assigned yet.
            generateSecretKey();
        }
        catch (GeneralSecurityException e)
        {
            throw new AXSecurityException("Unable to protect data " + e.toString(), e);
        }
        encryptedData = performCipherImplFunction(bytes, Cipher.ENCRYPT_MODE);
        // Assigned only after encryption succeeds, so a failed init leaves the old sensitivity in
        // place.
        this.sensitivity = sensitivity;
    }

    public void init(InputStream is, int sensitivity) throws IOException, AXSecurityException
    {
        if (is == null)
            throw new IllegalArgumentException("inputstream = null is not acceptable");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads until end of stream and buffers the whole content in memory; the stream is not
        // closed here.
        while ((n = is.read(buf)) != -1)
            bos.write(buf, 0, n);
        byte[] bytes = bos.toByteArray();
        try
        {
            init(bytes, sensitivity);
        }
        finally
        {
            // Zeroes the gathered clear bytes and the read buffer even when init throws.
            Arrays.fill(bytes, (byte) 0);
            Arrays.fill(buf, (byte) 0);
        }
    }

    public void init(EncryptedByteArray cpy) throws AXSecurityException
    {
        if (cpy == null)
            throw new IllegalArgumentException("encryptedByteArray = null is not acceptable");
        // Decrypts the source and re-encrypts the result under a key generated for this instance,
        // so the two share no cipher text.
        byte[] bytes = cpy.getByteArray();
        try
        {
            init(bytes, cpy.getSensitivity());
        }
        finally
        {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    public abstract Object clone();

    public void wipe()
    {
        if (encryptedData != null)
        {
            Arrays.fill(encryptedData, (byte) 0);
            encryptedData = null;
        }
    }

    /**
     * Two protected arrays are equal when their clear contents are.
     */
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof EncryptedByteArray))
            return false;
        byte[] mine = null, theirs = null;
        try
        {
            mine = getByteArray();
            theirs = ((EncryptedByteArray) o).getByteArray();
            // Compares clear contents in time independent of where they differ. If either side
            // fails to decrypt, the error is logged and the result is false; both clear copies are
            // zeroed in the finally block.
            return MessageDigest.isEqual(mine, theirs);
        }
        catch (AXSecurityException e)
        {
            logger.error(e.toString(), e);
            return false;
        }
        finally
        {
            if (mine != null) Arrays.fill(mine, (byte) 0);
            if (theirs != null) Arrays.fill(theirs, (byte) 0);
        }
    }

    public byte[] getByteArray() throws AXSecurityException
    {
        if (encryptedData == null)
            throw new AXSecurityException("no data: not initialized or wiped");
        // Returns a new clear array on every call; the caller owns it and should zero it after
        // use.
        return performCipherImplFunction(encryptedData, Cipher.DECRYPT_MODE);
    }

    public int getSensitivity()
    {
        return sensitivity;
    }
}
