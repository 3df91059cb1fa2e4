/*
 * Creates a LocalDecryptor on each call to newDecryptor and takes its key from the first source
 * that applies. That source is a passphrase that KeyDerivation.buildSecret builds from the
 * handler's password and the credentials, then a key derived from the host name and TIBCO_HOME
 * seed, then fresh random bytes. Only the host-derived key carries a nonzero version byte, which
 * changes how LocalDecryptor parses input. AXSecurityException is rethrown as RuntimeException.
 */
package com.tibco.security.dyn.impl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedByteArrayFactory;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.dyn.Decryptor;
import com.tibco.security.dyn.DecryptorFactory;

import java.security.SecureRandom;

import javax.security.auth.callback.CallbackHandler;

public class DecryptorFactoryImpl extends DecryptorFactory {
	private final CallbackHandler callbackHandler;
	private final Object[] credentials;
	private final boolean locallyDerived;
	
	public DecryptorFactoryImpl(boolean locallyDerived) {
		this.callbackHandler = null;
		this.credentials = null;
		this.locallyDerived = locallyDerived;
	}

	public DecryptorFactoryImpl(CallbackHandler handler, Object credentials[]) {
		this.callbackHandler = handler;
		// Cloned so later edits to the caller's array can't change the passphrase; construction
		// fails unless a handler or at least one credential is given.
		this.credentials = credentials == null ? null : credentials.clone();
		if ((this.credentials == null || this.credentials.length == 0) && callbackHandler == null) {
			throw new IllegalArgumentException(new NullPointerException());
		}
		this.locallyDerived = false;
	}

	public Decryptor newDecryptor() {
		EncryptedByteArray secret;
		byte version = 0;
		try {
			if ((callbackHandler != null || credentials != null)) {
				secret = KeyDerivation.buildSecret(callbackHandler, credentials, true);
			}
			else
			if (locallyDerived) {
				byte[] bytes = new byte[KeyDerivation.AES_KEY_BYTES];
				version = KeyDerivation.deriveSalt(bytes);
				secret = EncryptedByteArrayFactory.getInstace(bytes);
			}
			else {
				SecureRandom rng = TIBCOSecurity.getSecureRandom();
				byte[] bytes = new byte[KeyDerivation.AES_KEY_BYTES];
				rng.nextBytes(bytes);
				secret = EncryptedByteArrayFactory.getInstace(bytes);
			}
			return new LocalDecryptor(secret, version);
		} catch (AXSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
