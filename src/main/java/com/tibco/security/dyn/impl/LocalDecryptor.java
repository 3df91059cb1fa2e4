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
		byte[] pk = null;
		try {
			pk = com.tibco.security.impl.certs.Base64.decode(encrypted.substring(3));
			byte[] pw = secret.getByteArray();
			if (version == 0 && pk.length % 2 == 0) {
				return CryptoVendor.getInstance().undo(pk, 2, pw);
			}
			else {
				// a value of odd length holds the version byte that LocalEncryptor puts in front
				// of the AES form; skip it
				return CryptoVendor.getInstance().undo(java.util.Arrays.copyOfRange(pk, 1, pk.length), 0, pw);
			}
		} catch (AXSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public String getKeyForLocal() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

}
