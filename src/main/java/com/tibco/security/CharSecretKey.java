package com.tibco.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import javax.crypto.SecretKey;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * convert the char array into a byte array in UTF8 encoding
 */
public class CharSecretKey implements SecretKey, Destroyable {

	/**
	 * Holds a char secret as UTF-8 bytes that can be wiped with destroy().
	 */
	private static final long serialVersionUID = -422032394375090738L;
	private byte[] bytes;

	public CharSecretKey(char[] chars) {
		try {
			CharsetEncoder encoder = Charset.forName("UTF8").newEncoder();
			// Unpaired surrogates make encoding fail, and the failure surfaces as
			// IllegalArgumentException.
			encoder.onMalformedInput(CodingErrorAction.REPORT);
			encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			ByteBuffer bb = encoder.encode(CharBuffer.wrap(chars));
			// use the backing array directly when it holds exactly the encoded bytes
			if (bb.capacity() == bb.limit() && bb.hasArray()) {
				bytes = bb.array();
			} else {
				bytes = new byte[bb.limit()];
				bb.get(bytes);
				bb.clear();
			}

			// The caller's array is blanked with spaces once encoding succeeds; on failure it is
			// left as it was.
			for (int i = 0; i < chars.length; ++i) {
				chars[i] = ' ';
			}
		} catch (CharacterCodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns the algorithm name
	 * 
	 * @return the algorithm name
	 */
	@Override
	public String getAlgorithm() {
		return "UTF-8";
	}

	/**
	 * Returns the key in its primary encoding format
	 * 
	 * @return the key bytes
	 */
	@Override
	public byte[] getEncoded() {
		// All accessors throw once destroy() has run.
		if (bytes == null)
			throw new IllegalStateException();
		// A copy is returned so that the caller's changes cannot touch the stored bytes, and
		// destroy() clears this instance's array only.
		return bytes.clone();
	}

	/**
	 * Returns the key data encoding format
	 * 
	 * @return the key data encoding format
	 */
	@Override
	public String getFormat() {
		return "UTF8";
	}

	/**
	 * Returns the char[] encoded in utf8 byte[]
	 * 
	 * @return the char[] encoded in utf8.
	 */
	public char[] getChars() {
		if (bytes == null)
			throw new IllegalStateException();
		try {
			CharsetDecoder decoder = Charset.forName("UTF8").newDecoder();
			decoder.onMalformedInput(CodingErrorAction.REPORT);
			decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			CharBuffer cb = decoder.decode(ByteBuffer.wrap(bytes));
			// use the backing array directly when it holds exactly the decoded chars
			if (cb.capacity() == cb.remaining() && cb.hasArray()) {
				return cb.array();
			} else {
				char chars[] = new char[cb.length()];
				cb.get(chars);
				cb.clear();
				return chars;
			}

		} catch (CharacterCodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void destroy() throws DestroyFailedException {
		// Zeroes, then drops the bytes. Repeated calls do nothing.
		if (bytes != null) {
			for (int i = 0; i < bytes.length; ++i)
				bytes[i] = 0;
			bytes = null;
		}
	}

	@Override
	public boolean isDestroyed() {
		if (bytes == null)
			return true;
		return false;
	}

	@Override
	protected void finalize() throws Throwable {
		// Wipes the bytes on collection if the owner never called destroy().
		destroy();
		super.finalize();
	}
}
