/*
 * Encrypts char data with the key from its factory and exports that key, either sealed to this
 * host by KeyDerivation.protectBytes or wrapped under a recipient certificate's public key. Each
 * operation refuses to run after destroy.
 */
package com.tibco.security.dyn.impl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.dyn.Encryptor;
import com.tibco.security.impl.certs.CryptoVendor;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import javax.crypto.Cipher;

class LocalEncryptor extends DestroyableSecret implements Encryptor {
	private final byte version;

	public LocalEncryptor(EncryptedByteArray secret, byte version) {
		super(secret);
		this.version = version;
	}

    /**
     * The caller's data array and the fetched key bytes are both handed to wipe when encryption
     * ends, even on failure.
     */
    public String encrypt(char[] data) {
        checkNotDestroyed();
		byte[] key = null;
		try {
			key = secret.getByteArray();
			if (version == 0) {
				byte[] ciphertext = CryptoVendor.getInstance().rename(data, 2, key);
				return "#!!" + com.tibco.security.impl.certs.Base64.encode(ciphertext);
			}
			else {
				// The version byte goes in front of the AES result, and LocalDecryptor strips it
				// again.
				return "#!!" + HashCodeUtil.concatenate64(new byte[] { version }, CryptoVendor.getInstance().rename(data, 0, key));
			}
		} catch (AXSecurityException e) {
			throw new RuntimeException(e);
		}
		finally {
			TibcryptUtil.wipe(data);
			TibcryptUtil.wipe(key);
		}
	}
	
    public String getKeyForLocal() throws UnsupportedOperationException {
        checkNotDestroyed();
		try {
			// Uses the "#!#" prefix that KeyDerivation's static initializer accepts from the
			// system property.
			return "#!#" + com.tibco.security.impl.certs.Base64.encode(KeyDerivation.protectBytes(secret.getByteArray()));
		} catch (AXSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] getKeyForRemote(java.security.cert.X509Certificate recipient) throws AXSecurityException, UnsupportedOperationException {
	    checkNotDestroyed();
		String algo = recipient.getPublicKey().getAlgorithm();
		try {
			Cipher cipher;
			// RSA gets an explicit PKCS#1 padding transformation; other algorithms use the bare
			// algorithm name, and any failure surfaces as AXSecurityException.
			if ("RSA".equals(algo)) {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			}
			else {
				cipher = Cipher.getInstance(algo);
			}
			cipher.init(Cipher.WRAP_MODE, recipient);
			return cipher.wrap(new RawSecretKey(secret.getByteArray()));
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}
}
