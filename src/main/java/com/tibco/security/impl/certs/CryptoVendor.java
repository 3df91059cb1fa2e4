/*
 * Picks and holds one process-wide crypto vendor, loaded by reflection from a class name built
 * from a vendor string, and offers static helpers that turn two-bytes-per-char arrays into char
 * arrays. getInstance runs init, which on its first run calls SecurityConfig.init and chooses the
 * vendor; later runs return at once and the held instance is reused. The concrete subclass
 * supplies the key operations.
 */
package com.tibco.security.impl.certs;

import com.tibco.security.AXSecurityException;
import com.tibco.security.TIBCOSecurity;

import java.nio.BufferUnderflowException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CryptoVendor {
	/**
	 * Volatile because init(String) writes it without holding a lock, and getInstance reads it
	 * after init returns.
	 */
	protected static volatile CryptoVendor singleton = null;
	
	protected static final Logger logger = LoggerFactory.getLogger(
			"com.tibco.security.impl.np."
			+ "CryptoVendor");

	public static synchronized boolean isInitialized() {
		boolean result = false;
		if (singleton != null) {
			result = true;
		}
		return result;
	}

	public static synchronized void init() throws AXSecurityException {
		// Once set, the vendor choice stays; only a direct call to init(String) replaces it.
		if (singleton != null)	return;
		
		SecurityConfig.init();

		// check for FIPS
		Provider bcfips = Security.getProvider("BCFIPS");
		// "bcfips" is chosen only when the BCFIPS provider is registered and the system property
		// com.tibco.security.dontUseBcfipsCrypto is not "true"; otherwise
		// TIBCOSecurity.getVendor() names the vendor.
		if (bcfips != null
				&& !Boolean.getBoolean("com.tibco.security.dontUseBcfipsCrypto"))
			init("bcfips");
		else
			init(TIBCOSecurity.getVendor());
	}

	public static void init(String vendor) throws AXSecurityException {
		if (vendor == null) {
			throw new AXSecurityException("null vendor specified in init()");
		}
		try {
			// For vendor "bcfips" this loads com.tibco.security.providers.CryptoVendorImpl_bcfips;
			// a missing class, a class not extending CryptoVendor, or a failing no-arg constructor
			// all end in the catch below as AXSecurityException, before singleton is assigned.
			Class<?> clazz = Class
			.forName("com.tibco.security.providers.CryptoVendorImpl_"
					+ vendor);
			singleton = clazz.asSubclass(CryptoVendor.class).newInstance();
			try {
				if (logger.isTraceEnabled()) {
					// At trace level the log carries a throwaway exception so the caller's stack
					// is recorded.
					logger.trace("Initialized crypto vendor " + vendor,
							new Exception("FOR TRACING ONLY -- NOT AN ERROR"));
				} else if (logger.isDebugEnabled()) {
					logger.debug("Initialized crypto vendor " + vendor);
				}
			} catch (Throwable t) {
				if (logger.isDebugEnabled()) {
					logger.debug("Initialized crypto vendor " + vendor);
				}
			}
		} catch (Exception e) {
			String msg = "Cannot initialize crypto vendor " + vendor + ": " + e.getMessage();
			throw new AXSecurityException(msg);
		}
	}

	public static CryptoVendor getInstance() throws AXSecurityException {
		init();
		return singleton;
	}

	public abstract byte[] rename(char[] pin, int algorithm, byte[] masterKey)
			throws AXSecurityException;

	public abstract char[] undo(byte[] renamedKey, int algorithm, byte[] masterKey)
			throws AXSecurityException;


	public abstract byte[] generateKey(int algorithm, SecureRandom rand) throws AXSecurityException;

	public static char[] b2c(byte[] byteArr) {

		int offset = 0;

		// assume big-endian unless specified otherwise
		boolean bigEndian = true;

		// check encoding info
		int len = byteArr.length;
		// A leading FE FF or FF FE byte-order mark sets the byte order and is skipped; without
		// one, big-endian is used.
		if (len > 1 && byteArr[0] == (byte) 0xFE && byteArr[1] == (byte) 0xFF) {
			bigEndian = true;
			offset = 2;
		} else if (len > 1 && byteArr[0] == (byte) 0xFF
				&& byteArr[1] == (byte) 0xFE) {
			bigEndian = false;
			offset = 2;
		}

		// Example: FF FE 41 00 gives offset 2, little-endian, length 4/2 - 1 = 1, and the char
		// 0x0041; a trailing odd byte is dropped by the loop bound.
		char[] charArr = new char[(byteArr.length / 2) - offset / 2];
		for (int i = offset; i < byteArr.length - 1; i += 2) {
			// need to convert two bytes into one char
			int b1, b2;
			if (bigEndian) {
				// Masking the low byte with 0xff keeps its sign extension off the high byte; the
				// cast to char then drops the bits above 16.
				b1 = byteArr[i] << 8;
				b2 = byteArr[i + 1] & 0xff;
			} else {
				b1 = byteArr[i + 1] << 8;
				b2 = byteArr[i] & 0xff;
			}
			charArr[(i / 2) - (offset / 2)] = (char) (b1 | b2);
		}
		return charArr;
	}
	
	/**
	 * Copies the first out.length bytes of in, throwing BufferUnderflowException when in is
	 * shorter.
	 */
	public static void readIV(byte[] in, byte[] out) {
		if (out.length > in.length)
			throw new BufferUnderflowException();
		System.arraycopy(in, 0 /*offset*/, out, 0  /*destPos*/, out.length /*length*/);
	}

	public static char[] decrypt(byte[] input, int offset, Cipher inst)
			throws IllegalBlockSizeException, BadPaddingException {
		
		// Everything from offset to the end of input is decrypted in one doFinal call.
		byte[] output = inst.doFinal(input, offset, input.length - offset);

		// every char takes two bytes
		if ((output.length % 2) != 0)
			throw new IllegalArgumentException("odd length");

		char[] pin = new char[output.length / 2];

		int k = 0;
		for (int i = 0; i < pin.length; i++) {
			// need to convert two bytes into one char
			int[] b = new int[8];

			// The plaintext is read little-endian: the bytes 41 00 become the char 0x0041.
			b[0] = (char) output[k + 1];
			b[1] = b[0] << 8;

			b[2] = (char) (output[k] & 0xff);

			pin[i] = (char) (b[1] | b[2]);

			k = k + 2;
		}
		// The decrypted bytes are overwritten with 0xFF so the plaintext does not stay in the
		// array after return.
		for (int i = 0; i < output.length; i++) {
			output[i] = (byte) 0xFF;
		}

		return pin;
	}
	

}
