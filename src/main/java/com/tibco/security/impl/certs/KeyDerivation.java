package com.tibco.security.impl.certs;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KeyDerivation {
	
	/**
	 * Key derivation as defined in PKCS#5 v2.0.
	 * 
	 * @param password Password used in the generation process
	 * @param salt salt
	 * @param count Number of iterations of the "mixing" function
	 * @param keyLength Desired length of key
	 * @param prf Instance name of a Keyed-Hash Message Authentication Code
	 * @return Derived key
	 */
	public static byte[] deriveKey(
			char[] password, byte[] salt, int count, int keyLength, String prf)
			throws IllegalArgumentException {
		byte[] passwordBytes = null;

		CharsetEncoder enc = Charset.forName("UTF-8").newEncoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		// Start with one byte per char. The loop doubles the capacity on overflow, rewinds the
		// input to its mark and encodes again.
		ByteBuffer bb = ByteBuffer.allocate(password.length);

		CharBuffer cb = CharBuffer.wrap(password).mark();

		// grow the output buffer until the whole password fits
		while (true) {
			CoderResult res = enc.encode(cb, bb, true);
			// Malformed or unmappable input aborts with a RuntimeException instead of being
			// replaced.
			checkCoderResult(res, cb);
			if (res.isOverflow()) {
				int capacity = bb.capacity();
				bb = ByteBuffer.allocate(2 * capacity);
				cb.reset();
			} else {
				break;
			}
		}

		// If the backing array is exactly as long as the encoded data, it is used directly.
		// Otherwise the bytes are copied out.
		bb.flip();
		if (!bb.hasArray() || bb.array().length != bb.limit()) {
			passwordBytes = drainBuffer(bb);
		}else{
			passwordBytes = bb.array();
		}
		
		Mac mac = null;
		try {
			mac = Mac.getInstance(prf);
			//Note: this copies the data out of the original
			mac.init(new SecretKeySpec(passwordBytes, prf));
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(prf, e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(prf, e);
		}
		
		// The MAC output size, for example 32 for HmacSHA256.
		int hLen = mac.getMacLength();
		
		int l = Math.max(keyLength, hLen);
		int r = keyLength - (l - 1) * hLen;
		
		byte[] t = new byte[l * hLen];
		int offset = 0;
		for (int i = 1; i <= l; i++) {
			fBlock(t, offset, mac, salt, count, i);
			offset += hLen;
		}
		if (r < hLen) {
			byte[] dk = new byte[keyLength];
			System.arraycopy(t, 0, dk, 0, keyLength);
			return dk;
		} else {
			return t;
		}
	}

	private static byte[] drainBuffer(ByteBuffer bb) {
		int byteCount = bb.limit();

		byte[] out = new byte[byteCount];
		bb.get(out);
		return out;
	}

	private static void checkCoderResult(CoderResult res, CharBuffer cb) {
		if (res.isMalformed()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Malformed char '");
			sb.append(cb.get(res.length()));
			sb.append("'");
			throw new RuntimeException(sb.toString());
		}
		if (res.isUnmappable()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Unmappable char '");
			sb.append(cb.get(res.length()));
			sb.append("'");
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Computes one block: U1 = MAC(salt || INT(i)), then each next U = MAC(previous U), and all U
	 * values are XORed together. A count of 0 or less leaves the block all zero.
	 */
	private static void fBlock(byte[] t, int start, Mac mac, byte[] salt, int c,
			int i) {
		int hLen = mac.getMacLength();

		byte[] u = new byte[hLen];
		byte[] tU = new byte[salt.length + 4];
		System.arraycopy(salt, 0, tU, 0, salt.length);

		// salt followed by the big-endian block index
		putInt(tU, salt.length, i);

		for (int j = 0; j < c; j++) {
			tU = mac.doFinal(tU);
			xorBytes(u, tU);
		}
		System.arraycopy(u, 0, t, start, hLen);
	}

	private static void xorBytes(byte[] out, byte[] in) {
		for (int k = 0; k < out.length; k++) {
			out[k] ^= in[k];
		}
	}

	/**
	 * Writes x big-endian. For example, 1 gives 00 00 00 01 and 258 gives 00 00 01 02. This works
	 * for non-negative x.
	 */
	private static void putInt(byte[] array, int offset, int x) {
		array[offset + 0] = (byte) (x / 16777216);
		array[offset + 1] = (byte) (x / 65536);
		array[offset + 2] = (byte) (x / 256);
		array[offset + 3] = (byte) x;
	}

	/**
	 * This class contains only static methods
	 */
	private KeyDerivation() { }
}
