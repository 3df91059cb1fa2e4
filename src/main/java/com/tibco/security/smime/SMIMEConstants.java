package com.tibco.security.smime;

/**
 * Digest names, key size ids, algorithm ids and bit masks shared by the S/MIME interfaces.
 */
public abstract interface SMIMEConstants
{
	/** Digest algorithm MD5 */
	public static final String MD5      = "MD5";
	/** Digest algorithm SHA */
	public static final String SHA1     = "SHA1";
	/** Digest algorithm SHA-256*/
	public static final String SHA256   = "SHA256";
	/** Digest algorithm SHA-384 */
	public static final String SHA384   = "SHA384";
	/** Digest algorithm SHA-512 */
	public static final String SHA512   = "SHA512";
	/** RSA-PSS pseudo-digest algorithm */
	public static final String RSAPSS   = "RSAPSS";

	/**
	 * Signing modes; presumably EXPLICIT keeps the content separate from the signature and
	 * IMPLICIT embeds it.
	 */
	public static final int EXPLICIT = 0;
	public static final int IMPLICIT = 1;

	// RC2 Key size Ids
	public static final int RC2_40  = 1; // RC2 40
	/**
	 * Used as the rc2KeySizeId argument of PKCS7Util encryption.
	 */
	public static final int RC2_128 = 2; // RC2 128

	/** DES Algorithm ID */
	public static final int DES_CBC    = 11;

	/** Triple DES Algorithm ID */
	public static final int DES3_EDE_CBC = 21;

	/** AES Algorithm ID for 128 bits */
	public static final int AES_128_CBC   = 30;

	/** AES Algorithm ID for 192 bits */
	public static final int AES_192_CBC = 32;

	/** AES Algorithm ID for 256 bits */
	public static final int AES_256_CBC = 34;

	/** Mask to purify compressAndSign algorithmIds to determine the RSA algorithm independent of the digest algorithm */
	public static final int MASK_CLEAR = 127;

	/** Special IDs for use in compress and sign operation to modify the digest algorithm */
	public static final int MASK_SHA256 = 128;

	/**
	 * The masks start at 128, above MASK_CLEAR's 7 bits, so they can be ORed onto an id. Example:
	 * AES_128_CBC | MASK_SHA256 = 158, and 158 & MASK_CLEAR = 30.
	 */
	public static final int MASK_SHA384 = 256;

	public static final int MASK_SHA512 = 512;

	/** Special IDs for use in encryption operations to modify the padding source and mode */
	public static final int MASK_RANDOM_PSOURCE = 1024;

	/**
	 * 1024 and 2048 are distinct bits, so they can be combined with each other and with an
	 * algorithm id.
	 */
	public static final int MASK_OAEP = 2048;
}
