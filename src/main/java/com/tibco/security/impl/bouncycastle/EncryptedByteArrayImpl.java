/*
 * Encrypts and decrypts byte buffers for the abstract crypto buffer with AES-128 in CBC mode with
 * PKCS5 padding, through the BCFIPS provider. generateSecretKey must run first, because it sets
 * the key and the IV. performCipherImplFunction then reuses that same key and IV for every call in
 * either mode.
 */
package com.tibco.security.impl.bouncycastle;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.impl.crypto.AbstractCryptoBuffer;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * This is a final class by design. Application code should never create one of these directly.
 */
public final class EncryptedByteArrayImpl extends AbstractCryptoBuffer implements EncryptedByteArray
{
    private static final long serialVersionUID = 610837914257373959L;


    /**
     * Constructor
     * 
     * @param p_secureRandom
     *            An instance of SecureRandom to use in the class.
     * @throws AXSecurityException
     *             If an error occurs.
     */
	public EncryptedByteArrayImpl(SecureRandom p_secureRandom)
			throws AXSecurityException
	{
		super(p_secureRandom);
	}

	@Override
	public Object clone()
	{
		EncryptedByteArrayImpl eba;
		try {
			// The copy shares this object's SecureRandom, and init(this) fills it from this
			// buffer.
			eba = new EncryptedByteArrayImpl(mySecureRandom);
			eba.init(this);
			return eba;
		} catch (AXSecurityException e) {
			logger.error(e.toString(), e);
		}
		// Reached only when init fails; the error has been logged and the caller gets null.
		return null;
	}

	/**
	 * The cipher transformation to use for encrypt/decrypt.
	 */
	static final String SUN_AES_CBC_ALGORITHM  = "AES/CBC/PKCS5Padding";

	/**
	 * Fixed 16-byte IV chosen once per key in generateSecretKey.
	 */
	IvParameterSpec     ivParametrSpec;
	SecretKey           mySecretKey;

	@Override
	protected byte[] performCipherImplFunction(byte[] p_sourceData, int mode)
			throws AXSecurityException
	{
		try {
			// A new Cipher is built on each call, so no cipher state carries over between calls.
			Cipher cipher = Cipher.getInstance(SUN_AES_CBC_ALGORITHM,
					"BCFIPS");
			// mode is Cipher.ENCRYPT_MODE or DECRYPT_MODE. Padding adds 1 to 16 bytes: a 20-byte
			// input encrypts to 32 bytes, and a 16-byte input also becomes 32.
			cipher.init(mode, mySecretKey, ivParametrSpec);
			return cipher.doFinal(p_sourceData);

		} catch (GeneralSecurityException e) {
			// Only the message text depends on the mode; the cause is kept in both cases.
			if (mode == javax.crypto.Cipher.ENCRYPT_MODE)
				throw new AXSecurityException("Unable to protect data " + e.toString(), e);
			else
				throw new AXSecurityException("Unable to unprotect data " + e.toString(), e);
		}
	}

	@Override
	protected void generateSecretKey() throws GeneralSecurityException
	{
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(128);
		mySecretKey = keyGen.generateKey();
		byte[] iv = new byte[16];
		// When no SecureRandom was supplied, the one from the shared configuration is used and
		// kept for later calls.
		if (mySecureRandom == null) {
		    mySecureRandom = SecurityConfig.getInstance().getSecureRandom();
		}
		// 16 random bytes, one AES block, form the CBC IV.
		mySecureRandom.nextBytes(iv);
		ivParametrSpec = new IvParameterSpec(iv);
	}
}
