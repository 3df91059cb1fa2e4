/*
 * Holds integer identifiers for SSL/TLS cipher suites and protocol versions, and maps a suite
 * identifier to a display name through a resource bundle. The constants are plain values shared by
 * callers. getSuiteName is the only behaviour and reads the bundle on every call, so the bundle
 * needs a key for each id that callers look up.
 */
package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Cipher suite and protocol version constants.
 * 
 */
public class SSLConstants {

//////////////////////////////////////////////
// CipherSuite IDs for the new Ciphers
//////////////////////////////////////////////
	public static final int TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 = 0xC024;
	/**
	 * Each block of four lists the ECDHE and ECDH variants, with ECDSA and RSA authentication, of
	 * one bulk cipher and hash pairing. All of these ids fall in the 0xC0xx range.
	 */
	public static final int TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 = 0xC028;
	public static final int TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 = 0xC026;
	public static final int TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 = 0xC02A;

	public static final int TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA = 0xC00A;
	public static final int TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA = 0xC014;
	public static final int TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA = 0xC005;
	public static final int TLS_ECDH_RSA_WITH_AES_256_CBC_SHA = 0xC00F;

	public static final int TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 = 0xC023;
	public static final int TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 = 0xC027;
	public static final int TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 = 0xC025;
	public static final int TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 = 0xC029;

	public static final int TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA = 0xC009;
	public static final int TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA = 0xC013;
	public static final int TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA = 0xC004;
	public static final int TLS_ECDH_RSA_WITH_AES_128_CBC_SHA = 0xC00E;

	/**
	 * The GCM blocks mix ECDHE, ECDH, DHE and plain RSA key exchange, so their ids are not
	 * contiguous and include 0x00xx values.
	 */
	public static final int TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 = 0xC02C;
	public static final int TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 = 0xC02B;
	public static final int TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 = 0xC030;
	public static final int TLS_RSA_WITH_AES_256_GCM_SHA384 = 0x009D;
	public static final int TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 = 0xC02E;
	public static final int TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 = 0xC032;
	public static final int TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 = 0x009F;
	public static final int TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 = 0x00A3;

	public static final int TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 = 0xC02F;
	public static final int TLS_RSA_WITH_AES_128_GCM_SHA256 = 0x009C;
	public static final int TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 = 0xC02D;
	public static final int TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 = 0xC031;
	public static final int TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 = 0x009E;
	public static final int TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 = 0x00A2;

	/**
	 * These three ids share the 0x13 high byte. Unlike every other suite here, their names carry
	 * no key exchange or authentication algorithm.
	 */
	public static final int TLS_AES_128_GCM_SHA256 = 0x1301;
	public static final int TLS_AES_256_GCM_SHA384 = 0x1302;
	public static final int TLS_CHACHA20_POLY1305_SHA256 = 0x1303;

	public static final int TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA = 0xC008;
	public static final int TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA = 0xC012;
	public static final int TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA = 0xC003;
	public static final int TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA = 0xC00D;
	public static final int TLS_ECDHE_ECDSA_WITH_RC4_128_SHA = 0xC007;
	public static final int TLS_ECDHE_RSA_WITH_RC4_128_SHA = 0xC011;
	public static final int TLS_ECDH_ECDSA_WITH_RC4_128_SHA = 0xC002;
	public static final int TLS_ECDH_RSA_WITH_RC4_128_SHA = 0xC00C;
	
	/** Renegotiation info signaling cipher suite value. */
	public static final int TLS_EMPTY_RENEGOTIATION_INFO_SCSV = 0x00FF;

//////////////////////////////////////////////
// CipherSuite IDs for the new Ciphers
//  end
//////////////////////////////////////////////

	//////////////////////////////////////////////
	// Ciphersuite IDs
	public static final int SSL_NULL_WITH_NULL_NULL = 0x0;
	/**
	 * Older suite ids sit far below the 0xC0xx range. getSuiteName looks up 0x14 and 0x15 under
	 * the keys "20" and "21".
	 */
	public static final int SSL_RSA_WITH_NULL_MD5 = 0x1;
	public static final int SSL_RSA_WITH_NULL_SHA = 0x2;
	public static final int SSL_RSA_EXPORT_WITH_RC4_40_MD5 = 0x3;
	public static final int SSL_RSA_WITH_RC4_128_MD5 = 0x4;
	public static final int SSL_RSA_WITH_RC4_128_SHA = 0x5;
	public static final int SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = 0x6;
	public static final int SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA = 0x7;
	public static final int SSL_RSA_WITH_DES_CBC_SHA = 0x8;
	public static final int SSL_RSA_WITH_3DES_EDE_CBC_SHA = 0x9;
	public static final int TLS_RSA_WITH_AES_128_CBC_SHA = 0x14;
	public static final int TLS_RSA_WITH_AES_256_CBC_SHA = 0x15;
	public static final int SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA = 0x64;
	public static final int SSL_DHE_DSS_WITH_DES_CBC_SHA = 0x65;
	public static final int SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = 0x66;
	public static final int TLS_DHE_DSS_WITH_AES_128_CBC_SHA = 0x78;
	public static final int TLS_DHE_DSS_WITH_AES_256_CBC_SHA = 0x79;
	public static final int SSL_DHE_RSA_EXPORT_WITH_DES_40_CBC_SHA = 0xD2;
	public static final int SSL_DHE_RSA_WITH_DES_CBC_SHA = 0xD3;
	public static final int SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = 0xD4;
	public static final int TLS_DHE_RSA_WITH_AES_128_CBC_SHA = 0xDC;
	public static final int TLS_DHE_RSA_WITH_AES_256_CBC_SHA = 0xDD;

	/**
	 * These SHA-256 CBC suites are declared out of numeric order, so no code should assume the
	 * constants are sorted.
	 */
	public static final int TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 = 0x6A;
	public static final int TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 = 0x6B;
	public static final int TLS_RSA_WITH_AES_256_CBC_SHA256 = 0x3D;
	public static final int TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 = 0x40;
	public static final int TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 = 0x67;
	public static final int TLS_RSA_WITH_AES_128_CBC_SHA256 = 0x3C;

	//////////////////////////////////////////////
	// SSL/TLS versions
	@Deprecated public static final int VERSION_SSL20 = 0x02;
	/**
	 * The major number sits in the high byte and the minor number in the low byte; 0x0303 is major
	 * 3, minor 3. Later TLS versions are therefore larger ints.
	 */
	public static final int VERSION_SSL30 = 0x0300;
	public static final int VERSION_TLS10 = 0x0301;
	public static final int VERSION_TLS11 = 0x0302;
	public static final int VERSION_TLS12 = 0x0303;
	
	/** Returns the cipher suite name for cipher suite id. */
	public static String getSuiteName(int suiteID) throws AXSecurityException {
		// The id is converted to a decimal string before lookup, so 0xC02F is looked up under the
		// key "49199", not "0xC02F" or "C02F".
		try {
			// The bundle is resolved for the JVM default locale on each call, so the returned name
			// follows any change to that default. ResourceBundle falls back to the base bundle
			// when no locale-specific one exists.
			Locale loc = Locale.getDefault();

			return ResourceBundle.getBundle("com.tibco.security.ssl.resources.SSLResources", loc)
											.getString(String.valueOf(suiteID));
		} catch (Exception e) {
			// Any failure, including a missing bundle or a missing key for the id, surfaces as an
			// AXSecurityException wrapping the cause. An unknown id therefore never yields null.
			throw new AXSecurityException(e);
		}
	}

}
