/*
 * Converts between raw bytes and standard Base64 text that uses the 64-character alphabet and '='
 * padding. encode packs each 3 bytes into a 24-bit value and emits four 6-bit alphabet characters,
 * padding the last group. decode strips whitespace, checks the length and padding, then reverses
 * the packing through decodeChar and DECODE_TABLE. isBase64 is a separate character-level test
 * that reads DECODE_LOOKUP, which the static initializer fills once.
 */
package com.tibco.security.impl.certs;

/**
 * <ul>
 * <li>Provide encode/decode of an array of bytes/String into Base64 encoded
 * String/byte[]</li>
 * </ul>
 */
public class Base64 {

    private final static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Indexed by character minus '+', so only characters from '+' to the table end can be looked
     * up; negative entries mark characters outside the alphabet.
     */
    private final static byte[] DECODE_TABLE = {
	    62, // '+'
	    -1, -1, -1, // invalid
	    63, // '/'
	    52, 53, 54, 55, 56, 57, 58, 59, 60, 61, // '0', '1', '2', '3', '4',
						    // '5', '6', '7', '8',
						    // '9'
	    -1, -1, -1, // invalid
	    -1, -1, -1, -1, // invalid
	    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, // 'A' - 'N'
	    14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, // 'O' - 'Z'
	    -1, -1, -1, -1,  -1, -1, // invalid
	    26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, // 'a' - 'm'
	    39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, // 'n' - 'z'
	};

    /**
     * Indexed by the byte value itself and read only by isBase64; entries stay -1 except for the
     * alphabet characters set below.
     */
    private static byte[] DECODE_LOOKUP = new byte[255];
    private static final byte PAD = (byte) '=';

    static {
	// default to not valid
	for (int i = 0; i < 255; i++)
	    DECODE_LOOKUP[i] = -1;

	// index back to digits
	for (int i = 'Z'; i >= 'A'; i--)
	    DECODE_LOOKUP[i] = (byte) (i - 'A');
	for (int i = 'z'; i >= 'a'; i--)
	    DECODE_LOOKUP[i] = (byte) (i - 'a' + 26);
	for (int i = '9'; i >= '0'; i--)
	    DECODE_LOOKUP[i] = (byte) (i - '0' + 52);
	// special symbols
	DECODE_LOOKUP['+'] = 62;
	DECODE_LOOKUP['/'] = 63;
    }

    // Hide constructor
    private Base64() {
    }

    /**
     * <p/>
     * Express a raw byte array as a Base64-encoded String
     * 
     * @param data
     *            Raw data (8-bit bytes)
     * @return Base64 encoded String
     */
    public static String encode(byte[] data) {
	// Only whole 3-byte groups go through the main loop; a remainder of 1 or 2 bytes is padded
	// afterwards. The capacity is the exact output length, e.g. 5 bytes give (5+2)/3*4 = 8
	// characters.
	int oddLength = data.length % 3;
	int characterCount = data.length - oddLength;
	StringBuilder buf = new StringBuilder(((data.length + 2) / 3) * 4);

	int index = 0;
	for (index = 0; index < characterCount; index += 3) {
	    int cumulator = ((data[index + 0] & 0xff) << 16)
		    | ((data[index + 1] & 0xff) << 8)
		    | (data[index + 2] & 0xff);
	    buf.append(ALPHABET.charAt((cumulator >> 18) & 0x3f));
	    buf.append(ALPHABET.charAt((cumulator >> 12) & 0x3f));
	    buf.append(ALPHABET.charAt((cumulator >> 6) & 0x3f));
	    buf.append(ALPHABET.charAt(cumulator & 0x3f));
	}

	// Do we need to deal with remainder characters
	if (oddLength != 0) {
	    // single remainder character, add 2 pad bytes
	    if (oddLength == 1) {
		// The single leftover byte is shifted left 4, so its 8 bits fill two 6-bit characters and
		// the low 4 bits are zero.
		int cumulator = (data[index + 0] & 0xff) << 4;
		buf.append(ALPHABET.charAt((cumulator >> 6) & 0x3f));
		buf.append(ALPHABET.charAt((cumulator >> 0) & 0x3f));
		buf.append((char) PAD);
		buf.append((char) PAD);
	    }
	    // two remainder characters, add 1 pad byte
	    else if (oddLength == 2) {
		// Example: bytes 0x4D 0x61 give 0x13584, whose indexes 19, 22 and 4 produce "TWE" followed
		// by one '='.
		int cumulator = ((data[index + 0] & 0xff) << 10)
			| ((data[index + 1] & 0xff) << 2);
		buf.append(ALPHABET.charAt((cumulator >> 12) & 0x3f));
		buf.append(ALPHABET.charAt((cumulator >> 6) & 0x3f));
		buf.append(ALPHABET.charAt((cumulator >> 0) & 0x3f));
		buf.append((char) PAD);
	    }
	}

	return buf.toString();
    }

    public static byte[] decode(String str) {
	StringBuilder buf = null;
	int length = str.length();

	for (int i = 0; i < length; i++) {
	    char ch = str.charAt(i);
	    // The copy is made only on the first whitespace and takes the prefix already scanned, so
	    // input without whitespace is never copied.
	    if (Character.isWhitespace(ch)) {
		if (buf == null) {
		    buf = new StringBuilder(str.length() - 1);
		    buf.append(str.substring(0, i));
		}
	    } else {
		if (buf != null)
		    buf.append(ch);
	    }
	}

	if (buf != null) {
	    str = buf.toString();
	    length = str.length();
	}
	if (length == 0) {
	    return new byte[] {};
	}

	if (length % 4 != 0) {
	    throw new IllegalArgumentException(
		    "invalid Base-64 encoded string");
	}

	int tailPad;
	if (str.charAt(length - 1) != '=') {
	    tailPad = 0;
	} else {
	    // One trailing '=' means the last group holds 2 bytes and two mean it holds 1, so the
	    // output shrinks by the pad count.
	    tailPad = str.charAt(length - 2) != '=' ? 1 : 2;
	}
	byte[] result = new byte[length / 4 * 3 - tailPad];

	int i, index;
	// The bound stops before a padded final group, so '=' never reaches decodeChar.
	for (i = 0, index = 0; i <= length - 4 - tailPad; i += 4) {
	    int cumulator = (decodeChar(str.charAt(i)) << 18)
		    | (decodeChar(str.charAt(i + 1)) << 12)
		    | (decodeChar(str.charAt(i + 2)) << 6)
		    | decodeChar(str.charAt(i + 3));
	    result[index++] = (byte) ((cumulator >> 16) & 0xff);
	    result[index++] = (byte) ((cumulator >> 8) & 0xff);
	    result[index++] = (byte) ((cumulator >> 0) & 0xff);
	}

	if (tailPad == 1) {
	    // Example: "TWE=" gives the loop no full group; 19<<10 | 22<<4 | 4>>2 = 0x4D61, which
	    // yields bytes 0x4D and 0x61.
	    int cumulator = (decodeChar(str.charAt(i)) << 10)
		    | (decodeChar(str.charAt(i + 1)) << 4)
		    | (decodeChar(str.charAt(i + 2)) >> 2);
	    result[index++] = (byte) ((cumulator >> 8) & 0xff);
	    result[index++] = (byte) ((cumulator >> 0) & 0xff);
	    // the bottom two bits must be zero
	    checkPadding(str.charAt(i + 2), (1 << 6) - 4);
	} else if (tailPad == 2) {
	    int cumulator = (decodeChar(str.charAt(i)) << 2)
		    | (decodeChar(str.charAt(i + 1)) >> 4);
	    result[index++] = (byte) ((cumulator >> 0) & 0xff);
	    // the bottom four bits must be zero
	    checkPadding(str.charAt(i + 1), (1 << 6) - 16);
	}
	return result;
    }

    private static void checkPadding(char ch, int bits) {
	int padMask = decodeChar(ch);
	// bits is the mask of allowed high bits: 60 allows only the top four of six, 48 only the top
	// two. Any other bit set, such as value 5 against 60, throws.
	if ((padMask | bits) != bits) {
	    throw new IllegalArgumentException("Illegal character '" + ch
		    + "' before padding.");
	}
    }

    private static byte decodeChar(char ch) {
	// Characters below '+' give a negative index and those past the table fall outside it; both
	// throw, as do negative entries.
	int index = (ch - '+');
	if (index >= 0 && index < DECODE_TABLE.length) {
	    byte result = DECODE_TABLE[index];
	    if (result >= 0)
		return result;
	}
	throw new IllegalArgumentException("Invalid Base64 encoding character \""
		+ ch + "\" (0x" + Integer.toHexString(ch) + ')');
    }

    public static boolean isBase64(String base64String) {
	if (base64String == null)
	    return false;

	return isBase64(base64String.trim().getBytes());
    }

    public static boolean isBase64(byte[] base64Bytes) {

	if (base64Bytes == null)
	    return false;
	int length = base64Bytes.length;
	if (length == 0)
	    return true;

	for (int i = 0; i < length; i++) {
	    // A byte fails if it is negative or unmapped, unless it is '=' in one of the last two
	    // positions. Length is not checked, so text accepted here can still be rejected by decode.
	    if ((base64Bytes[i] < 0 || DECODE_LOOKUP[base64Bytes[i]] == -1) && (i < length - 2 || base64Bytes[i] != PAD))
		return false;
	}
	return true;
    }

}
