/*
 * Wraps raw key bytes as a SecretKey for Cipher.wrap; getEncoded returns copies, while finalize
 * zeroes the constructor's own array, which is held uncopied.
 */
package com.tibco.security.dyn.impl;

import javax.crypto.SecretKey;

public final class RawSecretKey implements SecretKey 
{
	private final byte[] key;
	private static final long serialVersionUID = 1L;
	
	public RawSecretKey(byte[] key) {
		this.key = key;
	}
	public String getAlgorithm() {
		return "LS";
	}
	public byte[] getEncoded() 
	{
		return key.clone();
	}

	public String getFormat() {
		return "RAW";
	}
	
	protected void finalize() throws Throwable {
		for (int i = 0; i < key.length; i++) {
			key[i] = 0;
		}
	}
}
