/*
 * Decrypts strings in the "#!!" plus Base64 form that LocalEncryptor produces, using the key from
 * its factory. The version byte picks one of two layouts, calls after destroy throw, and key
 * export is never supported.
 */
package com.tibco.security.dyn.impl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.dyn.Decryptor;
import com.tibco.security.impl.certs.CryptoVendor;

public class LocalDecryptor extends DestroyableSecret implements Decryptor {
	private final byte version;

	public LocalDecryptor(EncryptedByteArray secret, byte version) {
		super(secret);
		this.version = version;
	}
	
	public char[] decrypt(String encrypted) {
        checkNotDestroyed();
        if (encrypted == null) {
            throw new NullPointerException();
        }

        if (!encrypted.startsWith("#!!")) {
			throw new IllegalArgumentException("unknown format");
		}
		byte[] ciphertext = null;
		try {
			ciphertext = com.tibco.security.impl.certs.Base64.decode(encrypted.substring(3));
			byte[] key = secret.getByteArray();
			// Example: version 0 with an even-length decode passes the whole array to undo with
			// mode 2; an odd length or any nonzero version takes the other branch.
			if (version == 0 && ciphertext.length % 2 == 0) {
				return CryptoVendor.getInstance().undo(ciphertext, 2, key);
			}
			else {
				// a value of odd length holds the version byte that LocalEncryptor puts in front
				// of the AES form; skip it
				return CryptoVendor.getInstance().undo(java.util.Arrays.copyOfRange(ciphertext, 1, ciphertext.length), 0, key);
			}
		} catch (AXSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public String getKeyForLocal() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

}
