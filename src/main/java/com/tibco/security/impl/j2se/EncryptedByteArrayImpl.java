/*
 * Encrypts and decrypts buffer contents for the AbstractCryptoBuffer base class using AES in CBC
 * mode with PKCS5 padding. generateSecretKey creates a 128-bit key and a random 16-byte IV and
 * stores both in fields. performCipherImplFunction reuses that same key and IV for every call, so
 * data can be decrypted only with the key and IV that encrypted it.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.impl.crypto.AbstractCryptoBuffer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements a protected byte array with encryption. AES is used as the
 * crypto algorithm
 *
 */

public final class EncryptedByteArrayImpl extends AbstractCryptoBuffer
    implements com.tibco.security.EncryptedByteArray
{
    private static final long serialVersionUID = 610837914257373959L;

    static final String SUN_AES_CBC_ALGORITHM = "AES/CBC/PKCS5Padding";

    IvParameterSpec         ivParametrSpec;
    SecretKey               mySecretKey;

    public EncryptedByteArrayImpl(java.security.SecureRandom sr)
        throws com.tibco.security.AXSecurityException
    {
        super(sr);
    }

    @Override
    public Object clone()
    {
        try {
            // The copy shares this instance's SecureRandom, and init(this) fills it from this
            // buffer. On failure the error is logged and null is returned instead of an exception.
            EncryptedByteArrayImpl clone = new EncryptedByteArrayImpl(mySecureRandom);
            clone.init(this);
            return clone;
        } catch (com.tibco.security.AXSecurityException e) {
            logger.error(e.toString(), e);
        }
        return null;
    }

    @Override
    protected byte[] performCipherImplFunction(byte[] buf, int mode)
        throws com.tibco.security.AXSecurityException
    {
        try
        {
            // A new Cipher is created on each call, so no cipher state carries over between calls.
            // With PKCS5 padding, encrypting 20 bytes gives 32, and a full 16 bytes also gives 32.
            Cipher cipher = Cipher.getInstance(EncryptedByteArrayImpl.SUN_AES_CBC_ALGORITHM);

            cipher.init(mode, mySecretKey, ivParametrSpec);

            return cipher.doFinal(buf);
        }
        catch(java.security.GeneralSecurityException e)
        {
            // Both branches wrap the same exception; the message only says whether encryption or
            // decryption failed.
            if (mode == javax.crypto.Cipher.ENCRYPT_MODE)
                throw new com.tibco.security.AXSecurityException("Unable to protect data " + e.toString(), e);
            else
                throw new com.tibco.security.AXSecurityException("Unable to unprotect data " + e.toString(), e);
        }
    }

    /**
     * Generates a 128-bit AES key and a random 16-byte IV.
     *
     * @throws java.security.GeneralSecurityException
     */
    @Override
    protected void generateSecretKey()
        throws java.security.GeneralSecurityException
    {
        javax.crypto.KeyGenerator kgen = javax.crypto.KeyGenerator.getInstance("AES");

        kgen.init(128);
        mySecretKey = kgen.generateKey();

        // 16 bytes matches the AES block size, which CBC needs for its IV. If the constructor
        // received no SecureRandom, the configured one is fetched and kept for later calls.
        int nBytes = 16;
        byte[] iv = new byte[nBytes];
        if (mySecureRandom == null)
        {
            mySecureRandom = SecurityConfig.getInstance().getSecureRandom();
        }
        mySecureRandom.nextBytes(iv);

        ivParametrSpec = new IvParameterSpec(iv);
        iv = null;
    }
}
