/*
 * Keeps character data only inside an EncryptedByteArrayImpl, storing each char as two big-endian
 * bytes. Each init overload first clears the current contents, converts its input chars to bytes
 * and wipes them, then encrypts the bytes. The readers work the other way: they decrypt to bytes
 * and rebuild chars, Strings, StringBuffers or encoded byte arrays. Intermediate plaintext buffers
 * are wiped with TibcryptUtil once converted.
 */
package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import iaik.utils.Util;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Entrust61EncryptedStringBuffer implements EncryptedStringBuffer {
	/**
	 * Null until an init succeeds; getSensitivity, wipe, equals and the readers all need an
	 * initialized instance.
	 */
	private EncryptedByteArray encryptedBytes = null;
	private final static Logger logger = LoggerFactory.getLogger(EncryptedStringBuffer.class);

	public Entrust61EncryptedStringBuffer() throws AXSecurityException {
		super();
	}

	public Entrust61EncryptedStringBuffer(StringBuffer sb, int sensitivity)
			throws AXSecurityException {
		super();
		init(sb, sensitivity);
	}

	public Entrust61EncryptedStringBuffer(StringBuffer contents)
			throws IllegalArgumentException, AXSecurityException {
		// The single-argument constructors use a sensitivity of 1.
		this(contents, 1);
	}

	public Entrust61EncryptedStringBuffer(char[] chars, int sensitivity)
			throws IllegalArgumentException, AXSecurityException {
		super();
		init(chars, sensitivity);
	}

	public Entrust61EncryptedStringBuffer(final char[] chars)
			throws IllegalArgumentException, AXSecurityException {
		this(chars, 1);
	}

	public Entrust61EncryptedStringBuffer(EncryptedStringBuffer encryptedStringBuffer)
			throws IllegalArgumentException, AXSecurityException {
		super();
		this.init(encryptedStringBuffer);
	}

	public void init(StringBuffer sb, int sensitivity) throws AXSecurityException {
		// Cleared before validation, so a failed call leaves the instance empty rather than
		// holding the old value.
		this.encryptedBytes = null;
		final char[] chars;
		
		if (sb == null)
			throw new IllegalArgumentException("Input StringBuffer = null is " + "not acceptable");
		
		final int len = sb.length();
		chars = new char[len];
		if( len > 0 )
			sb.getChars(0, len, chars, 0);
		
		final byte[] bytes = charsToBytes(chars);
		encryptedBytes = new EncryptedByteArrayImpl(bytes, sensitivity);
		
		// The caller's StringBuffer is wiped once its contents are encrypted.
		TibcryptUtil.wipe(sb);
	}

	public void init(final char[] chars, int sensitivity) throws IllegalArgumentException, AXSecurityException {
		this.encryptedBytes = null;
		
		if (chars == null)
			throw new IllegalArgumentException("The input charArray  = null " + "is not acceptable");
		
		// charsToBytes wipes the caller's array, so chars no longer holds the text after this
		// call.
		final byte[] bytes = charsToBytes(chars);
		encryptedBytes = new EncryptedByteArrayImpl(bytes, sensitivity);
	}

	public void init(EncryptedStringBuffer encryptedStringbuffer) throws IllegalArgumentException, AXSecurityException {
		this.encryptedBytes = null;
		
		if (encryptedStringbuffer == null)
			throw new IllegalArgumentException("encryptedStringbuffer = null " + "is not acceptable");
		
		// Decrypts the other buffer's chars and re-encrypts them under its sensitivity;
		// charsToBytes wipes the temporary chars.
		final byte[] bytes = charsToBytes(encryptedStringbuffer.toCharArray());
		encryptedBytes = new EncryptedByteArrayImpl(bytes, encryptedStringbuffer.getSensitivity());
	}

	@Override
	public Object clone() {
		try {
			// Copying through the constructor re-encrypts the contents; on failure the error is
			// logged and null is returned.
			return new Entrust61EncryptedStringBuffer(this);
		} catch (AXSecurityException e) {
			logger.error(e.toString(), e);
		}
		return null;
	}

	private char[] bytesToChars(final byte[] bytes) {
		// Reverses charsToBytes: each byte pair becomes one char, high byte first, so 0x00 0x41
		// gives 'A'. An odd trailing byte is dropped, and the input bytes are wiped.
		char[] chars = new char[(bytes.length / 2)];
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (((bytes[2 * index] & 0xFF) << 8) | 
					             (bytes[(2 * index) + 1] & 0xFF));
		}
		TibcryptUtil.wipe(bytes);
		return chars;
	}

	private byte[] charsToBytes(final char[] chars) {
		byte[] bytes = new byte[chars.length * 2];
		for (int index = 0; index < chars.length; index++) {
			// Splits a 16-bit char big-endian, so 'A' (0x0041) becomes 0x00 then 0x41.
			bytes[2 * index] = (byte) (chars[index] >> 8);
			bytes[(2 * index) + 1] = (byte) (chars[index]);
		}
		TibcryptUtil.wipe(chars);
		return bytes;
	}

	public void wipe() {
		encryptedBytes.wipe();
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if((obj == null) || (obj.getClass() != this.getClass()))
			return false;
		Entrust61EncryptedStringBuffer other = (Entrust61EncryptedStringBuffer)obj;
		
		// Two buffers are equal when their encrypted arrays compare equal by their own equals.
		return (encryptedBytes.equals(other.encryptedBytes));
	}

	@Override
	public String toString() {
		StringBuffer stringBuffer = null;
		try {
			stringBuffer = this.getStringBuffer();
			return stringBuffer.toString();
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return null;
		} finally {
			// The plaintext StringBuffer is wiped even on success, after the String has been made
			// from it.
			TibcryptUtil.wipe(stringBuffer);
		}
	}

	public EncryptedByteArray toEncryptedByteArray(String enc)
			throws UnsupportedEncodingException, AXSecurityException {
		return new EncryptedByteArrayImpl(this.toByteArray(enc), this
				.getSensitivity());
	}

	public EncryptedByteArray toEncryptedByteArray()
			throws AXSecurityException {
		return new EncryptedByteArrayImpl(this.toByteArray(), this
				.getSensitivity());
	}

	public char[] toCharArray() throws AXSecurityException {
		byte[] bytes = encryptedBytes.getByteArray();
		char[] chars = new char[0];
		// Empty stored bytes give an empty char array without calling bytesToChars.
		if (bytes.length > 0)
			chars = bytesToChars(bytes);
		return chars;
	}

	public byte[] toByteArray(String enc)
			throws UnsupportedEncodingException, AXSecurityException {
		
		char[] chars = this.toCharArray();
		byte[] bytes = new byte[0];
		if (chars.length > 0){
			// Converts with the named encoding through HashCodeUtil; empty contents give an empty
			// array without that call.
			bytes = HashCodeUtil.charToByte(chars, enc);
		}
		return bytes;
	}

	private byte[] toBytesWithEncoding(String encoding) throws AXSecurityException {
		try {
			return this.toByteArray(encoding);
		} catch (UnsupportedEncodingException uee) {
			// The three callers below pass charsets that every Java platform must support, so the
			// checked exception is rethrown unchecked.
			throw new RuntimeException("The '" + encoding + "' character encoding is not supported"
					+ " by this JVM; Sun states that any implementation of the Java "
					+ "2 platform, Standard Edition, v. 1.3 or higher is required to "
					+ "support this encoding");
		}
	}

	protected byte[] toIso88591Bytes() throws AXSecurityException {
		return this.toBytesWithEncoding("ISO-8859-1");
	}

	protected byte[] toAsciiBytes() throws AXSecurityException {
		return this.toBytesWithEncoding("US-ASCII");
	}

	protected byte[] toUtf8Bytes() throws AXSecurityException {
		return this.toBytesWithEncoding("UTF-8");
	}

	public byte[] toASCIIByteArray() throws AXSecurityException {
		try {
			return this.toByteArray(Util.getASCIIEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("ASCII compatible character encoding is not supported: "
					+ e.toString());
		}
	}

	public byte[] toByteArray() throws AXSecurityException {
		char[] cBuf = this.toCharArray();
		byte[] buffer = new byte[0];
		if (cBuf.length > 0)
			buffer = HashCodeUtil.charToByte(cBuf);
		return buffer;
	}

	public StringBuffer getStringBuffer() throws AXSecurityException {
		StringBuffer strBuf = new StringBuffer();
		char[] cBuf = this.toCharArray();
		strBuf.append(cBuf);
		// The decrypted chars are wiped once copied, leaving the returned StringBuffer as the
		// caller's plaintext copy.
		TibcryptUtil.wipe(cBuf);
		return strBuf;
	}

	public int getSensitivity() {
		return encryptedBytes.getSensitivity();
	}

}
