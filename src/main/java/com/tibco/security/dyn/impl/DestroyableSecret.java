/*
 * Holds the secret that LocalEncryptor and LocalDecryptor use. destroy wipes it and sets a flag,
 * after which checkNotDestroyed, called first by encrypt, decrypt and LocalEncryptor's key
 * exports, throws IllegalStateException. Destroying twice wipes again.
 */
package com.tibco.security.dyn.impl;

import com.tibco.security.EncryptedByteArray;

import javax.security.auth.Destroyable;

/**
 * A class for holding a sensitive secret that implements the Destroyable interface.
 */
abstract class DestroyableSecret implements Destroyable {

    private boolean destroyed = false;
	final EncryptedByteArray secret;
	
	public DestroyableSecret(EncryptedByteArray secret) {
		this.secret = secret;
	}

	public void destroy() {
		secret.wipe();
		destroyed = true;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
	
	void checkNotDestroyed() {
	    if (destroyed) {
	        throw new IllegalStateException("already destroyed");
	    }
	}
}
