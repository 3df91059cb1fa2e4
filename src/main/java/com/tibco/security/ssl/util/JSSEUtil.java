/*
 * Translates cipher suites between the integer codes in SSLConstants and the name strings that
 * JSSE sockets accept, and applies those choices to sockets. Outbound, convertCiphers turns an int
 * array into names and passes them through SSLFactory.filter_ciphers. The setEnabledCipherSuites
 * overloads hand names to a socket, and if the socket rejects the full list they fall back to the
 * subset it supports. Inbound, getSSLInfo reads a socket's session, maps its suite name back to a
 * code through the static cipherSuiteCodes table, converts the peer chain to Cert objects and
 * bundles everything into an SSLInfoImpl. The only shared state is that table, filled once when
 * the class initializes.
 */
package com.tibco.security.ssl.util;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.ssl.SSLConstants;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.internal.SSLInfoImpl;

import java.net.Socket;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.slf4j.LoggerFactory;

/**
 * Every member is static and the class holds no instance state; the name-to-code table below is
 * its one piece of shared data.
 */
public class JSSEUtil {

    /**
     * Maps a JSSE cipher suite name to its SSLConstants code and is read only by convertCipher in
     * this class. It is package-visible and mutable, so a write from anywhere in the package
     * changes lookups for every caller. Lookups are exact and case-sensitive, because HashMap.get
     * compares keys with String.equals.
     */
    static final HashMap<String, Integer> cipherSuiteCodes = new HashMap<String, Integer>();
    static {
        // The names registered here are kept apart from the switch in convertCiphers, so the two
        // directions do not mirror each other. A code present only here, such as
        // SSL_NULL_WITH_NULL_NULL, maps from name to code. Passed to convertCiphers, the same code
        // reaches the default branch and throws. Adding a suite in one place does not add it to
        // the other.
        cipherSuiteCodes.put("SSL_NULL_WITH_NULL_NULL", SSLConstants.SSL_NULL_WITH_NULL_NULL);
        cipherSuiteCodes.put("SSL_RSA_WITH_RC4_128_SHA", SSLConstants.SSL_RSA_WITH_RC4_128_SHA);
        cipherSuiteCodes.put("SSL_RSA_WITH_RC4_128_MD5", SSLConstants.SSL_RSA_WITH_RC4_128_MD5);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_RSA_WITH_AES_128_CBC_SHA);
        // Many suites are registered twice: once under a TLS_ name and once under an SSL_ alias,
        // both pointing at the same TLS_ constant. Here convertCipher returns the same code for
        // "TLS_RSA_WITH_AES_128_CBC_SHA" and "SSL_RSA_WITH_AES_128_CBC_SHA". Converting that code
        // back through convertCiphers yields the TLS_ spelling, so a round trip does not preserve
        // the SSL_ name.
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_RSA_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("SSL_RSA_WITH_3DES_EDE_CBC_SHA", SSLConstants.SSL_RSA_WITH_3DES_EDE_CBC_SHA);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", SSLConstants.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA);
        cipherSuiteCodes.put("SSL_RSA_WITH_DES_CBC_SHA", SSLConstants.SSL_RSA_WITH_DES_CBC_SHA);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_DES_CBC_SHA", SSLConstants.SSL_DHE_DSS_WITH_DES_CBC_SHA);
        cipherSuiteCodes.put("SSL_RSA_EXPORT_WITH_RC4_40_MD5", SSLConstants.SSL_RSA_EXPORT_WITH_RC4_40_MD5);
        // The key uses the spelling DES40 while the constant is named DES_40. The switch in
        // convertCiphers produces the same DES40 spelling, so the two must be kept in step if
        // either changes.
        cipherSuiteCodes.put("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", SSLConstants.SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_DHE_RSA_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_DHE_RSA_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", SSLConstants.TLS_DHE_DSS_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_128_CBC_SHA", SSLConstants.TLS_DHE_DSS_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_RSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_DHE_RSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", SSLConstants.TLS_DHE_DSS_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("SSL_RSA_WITH_NULL_MD5", SSLConstants.SSL_RSA_WITH_NULL_MD5);
        cipherSuiteCodes.put("SSL_RSA_WITH_NULL_SHA", SSLConstants.SSL_RSA_WITH_NULL_SHA);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", SSLConstants.TLS_DHE_DSS_WITH_AES_256_CBC_SHA256);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", SSLConstants.TLS_DHE_RSA_WITH_AES_256_CBC_SHA256);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_256_CBC_SHA256", SSLConstants.TLS_RSA_WITH_AES_256_CBC_SHA256);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_DHE_DSS_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_DHE_DSS_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_DHE_RSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_DHE_RSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_RSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_RSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", SSLConstants.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", SSLConstants.TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_ECDH_RSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_128_CBC_SHA256", SSLConstants.TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_ECDH_RSA_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_128_CBC_SHA", SSLConstants.TLS_ECDH_RSA_WITH_AES_128_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_RSA_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_DHE_DSS_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_RSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_DHE_DSS_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", SSLConstants.TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", SSLConstants.TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", SSLConstants.TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", SSLConstants.TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", SSLConstants.TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", SSLConstants.TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", SSLConstants.TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", SSLConstants.TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", SSLConstants.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", SSLConstants.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_RC4_128_SHA", SSLConstants.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_RC4_128_SHA", SSLConstants.TLS_ECDHE_RSA_WITH_RC4_128_SHA);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_RC4_128_SHA", SSLConstants.TLS_ECDHE_RSA_WITH_RC4_128_SHA);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_RC4_128_SHA", SSLConstants.TLS_ECDH_ECDSA_WITH_RC4_128_SHA);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_RC4_128_SHA", SSLConstants.TLS_ECDH_ECDSA_WITH_RC4_128_SHA);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_RC4_128_SHA", SSLConstants.TLS_ECDH_RSA_WITH_RC4_128_SHA);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_RC4_128_SHA", SSLConstants.TLS_ECDH_RSA_WITH_RC4_128_SHA);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_DHE_DSS_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_256_CBC_SHA", SSLConstants.TLS_DHE_DSS_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_256_CBC_SHA256", SSLConstants.TLS_DHE_DSS_WITH_AES_256_CBC_SHA256);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_DHE_DSS_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_DHE_RSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_256_CBC_SHA256", SSLConstants.TLS_DHE_RSA_WITH_AES_256_CBC_SHA256);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_256_CBC_SHA384", SSLConstants.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_ECDH_RSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_256_CBC_SHA384", SSLConstants.TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_128_GCM_SHA256", SSLConstants.TLS_RSA_WITH_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_256_CBC_SHA", SSLConstants.TLS_RSA_WITH_AES_256_CBC_SHA);
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_256_CBC_SHA256", SSLConstants.TLS_RSA_WITH_AES_256_CBC_SHA256);
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_256_GCM_SHA384", SSLConstants.TLS_RSA_WITH_AES_256_GCM_SHA384);
        // These three suites, whose names carry no key-exchange part, are registered only under
        // their TLS_ names, with no SSL_ alias.
        cipherSuiteCodes.put("TLS_AES_128_GCM_SHA256", SSLConstants.TLS_AES_128_GCM_SHA256);
        cipherSuiteCodes.put("TLS_AES_256_GCM_SHA384", SSLConstants.TLS_AES_256_GCM_SHA384);
        cipherSuiteCodes.put("TLS_CHACHA20_POLY1305_SHA256", SSLConstants.TLS_CHACHA20_POLY1305_SHA256);

        /**
         * This value is used to signal a fake TLS cipher suite which signals
         * the server that the client supports the "renegotiation_info"
         * extension without actually sending the extension.
         */
        cipherSuiteCodes.put("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", SSLConstants.TLS_EMPTY_RENEGOTIATION_INFO_SCSV);

    }

    /**
     * Converts each code to the suite name at the same index, then returns whatever
     * SSLFactory.filter_ciphers.filter makes of the full array. The call fails on the first
     * unknown code and gives no partial result. A null array throws NullPointerException at
     * ciphers.length, and an empty array produces an empty array that is handed to the filter.
     */
    public static String[] convertCiphers(int[] ciphers)
            throws AXSecurityException {
        // Until the filter runs, position i holds the name for input position i, and duplicate
        // codes in the input stay duplicated.
        String[] retval = new String[ciphers.length];

        for (int i = 0; i < ciphers.length; i++) {
            // Case labels must be compile-time constants and must be distinct, so two SSLConstants
            // fields here with the same value would stop this from compiling.
            switch (ciphers[i]) {
            case SSLConstants.SSL_RSA_WITH_NULL_MD5:
                retval[i] = "SSL_RSA_WITH_NULL_MD5";
                break;
            case SSLConstants.SSL_RSA_WITH_NULL_SHA:
                retval[i] = "SSL_RSA_WITH_NULL_SHA";
                break;
            case SSLConstants.SSL_RSA_EXPORT_WITH_RC4_40_MD5:
                retval[i] = "SSL_RSA_EXPORT_WITH_RC4_40_MD5";
                break;
            case SSLConstants.SSL_RSA_WITH_RC4_128_MD5:
                retval[i] = "SSL_RSA_WITH_RC4_128_MD5";
                break;
            case SSLConstants.SSL_RSA_WITH_RC4_128_SHA:
                retval[i] = "SSL_RSA_WITH_RC4_128_SHA";
                break;
            case SSLConstants.SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA:
                retval[i] = "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA";
                break;
            case SSLConstants.SSL_RSA_WITH_DES_CBC_SHA:
                retval[i] = "SSL_RSA_WITH_DES_CBC_SHA";
                break;
            case SSLConstants.SSL_RSA_WITH_3DES_EDE_CBC_SHA:
                retval[i] = "SSL_RSA_WITH_3DES_EDE_CBC_SHA";
                break;

            // Unlike cipherSuiteCodes, each code here yields exactly one name, so the SSL_ aliases
            // that convertCipher accepts are never produced.
            case SSLConstants.TLS_RSA_WITH_AES_128_CBC_SHA:
                retval[i] = "TLS_RSA_WITH_AES_128_CBC_SHA";
                break;
            case SSLConstants.TLS_RSA_WITH_AES_256_CBC_SHA:
                retval[i] = "TLS_RSA_WITH_AES_256_CBC_SHA";
                break;
            case SSLConstants.TLS_RSA_WITH_AES_128_CBC_SHA256:
                retval[i] = "TLS_RSA_WITH_AES_128_CBC_SHA256";
                break;
            case SSLConstants.TLS_RSA_WITH_AES_256_CBC_SHA256:
                retval[i] = "TLS_RSA_WITH_AES_256_CBC_SHA256";
                break;
            case SSLConstants.TLS_DHE_DSS_WITH_AES_128_CBC_SHA256:
                retval[i] = "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256";
                break;
            case SSLConstants.SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA:
                retval[i] = "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA";
                break;
            case SSLConstants.SSL_DHE_DSS_WITH_DES_CBC_SHA:
                retval[i] = "SSL_DHE_DSS_WITH_DES_CBC_SHA";
                break;
            case SSLConstants.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA:
                retval[i] = "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA";
                break;
            case SSLConstants.TLS_DHE_RSA_WITH_AES_128_CBC_SHA256:
                retval[i] = "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256";
                break;
            case SSLConstants.TLS_DHE_DSS_WITH_AES_256_CBC_SHA256:
                retval[i] = "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256";
                break;
            case SSLConstants.TLS_DHE_RSA_WITH_AES_256_CBC_SHA256:
                retval[i] = "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256";
                break;
            case SSLConstants.TLS_DHE_DSS_WITH_AES_128_CBC_SHA:
                retval[i] = "TLS_DHE_DSS_WITH_AES_128_CBC_SHA";
                break;
            case SSLConstants.TLS_DHE_DSS_WITH_AES_256_CBC_SHA:
                retval[i] = "TLS_DHE_DSS_WITH_AES_256_CBC_SHA";
                break;
            case SSLConstants.TLS_RSA_WITH_AES_128_GCM_SHA256:
                retval[i] = "TLS_RSA_WITH_AES_128_GCM_SHA256";
                break;
            case SSLConstants.TLS_RSA_WITH_AES_256_GCM_SHA384:
                retval[i] = "TLS_RSA_WITH_AES_256_GCM_SHA384";
                break;
            case SSLConstants.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256:
                retval[i] = "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256";
                break;
            case SSLConstants.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384:
                retval[i] = "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384";
                break;
            case SSLConstants.TLS_DHE_DSS_WITH_AES_128_GCM_SHA256:
                retval[i] = "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256";
                break;
            case SSLConstants.TLS_DHE_DSS_WITH_AES_256_GCM_SHA384:
                retval[i] = "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384";
                break;
            case SSLConstants.SSL_DHE_RSA_EXPORT_WITH_DES_40_CBC_SHA:
                retval[i] = "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA";
                break;
            case SSLConstants.SSL_DHE_RSA_WITH_DES_CBC_SHA:
                retval[i] = "SSL_DHE_RSA_WITH_DES_CBC_SHA";
                break;
            case SSLConstants.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA:
                retval[i] = "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA";
                break;
            case SSLConstants.TLS_DHE_RSA_WITH_AES_128_CBC_SHA:
                retval[i] = "TLS_DHE_RSA_WITH_AES_128_CBC_SHA";
                break;
            case SSLConstants.TLS_DHE_RSA_WITH_AES_256_CBC_SHA:
                retval[i] = "TLS_DHE_RSA_WITH_AES_256_CBC_SHA";
                break;
            // The signalling value is converted like any real suite. It stays in the output unless
            // the filter removes it.
            case SSLConstants.TLS_EMPTY_RENEGOTIATION_INFO_SCSV:
                retval[i] = "TLS_EMPTY_RENEGOTIATION_INFO_SCSV";
                break;
            case SSLConstants.TLS_AES_128_GCM_SHA256:
                retval[i] = "TLS_AES_128_GCM_SHA256";
                break;
            case SSLConstants.TLS_AES_256_GCM_SHA384:
                retval[i] = "TLS_AES_256_GCM_SHA384";
                break;
            case SSLConstants.TLS_CHACHA20_POLY1305_SHA256:
                retval[i] = "TLS_CHACHA20_POLY1305_SHA256";
                break;

            case SSLConstants.TLS_ECDH_ECDSA_WITH_RC4_128_SHA:
                retval[i] = "TLS_ECDH_ECDSA_WITH_RC4_128_SHA";
                break;
            case SSLConstants.TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA:
                retval[i] = "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA";
                break;
            case SSLConstants.TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDH_RSA_WITH_RC4_128_SHA:
                retval[i] = "TLS_ECDH_RSA_WITH_RC4_128_SHA";
                break;
            case SSLConstants.TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA:
                retval[i] = "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDH_RSA_WITH_AES_128_CBC_SHA:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDH_RSA_WITH_AES_256_CBC_SHA:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDHE_RSA_WITH_RC4_128_SHA:
                retval[i] = "TLS_ECDHE_RSA_WITH_RC4_128_SHA";
                break;
            case SSLConstants.TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA:
                retval[i] = "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";
                break;
            case SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256";
                break;
            case SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384";
                break;
            case SSLConstants.TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256";
                break;
            case SSLConstants.TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384";
                break;
            case SSLConstants.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";
                break;
            case SSLConstants.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384";
                break;
            case SSLConstants.TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256";
                break;
            case SSLConstants.TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384";
                break;
            case SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256";
                break;
            case SSLConstants.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384";
                break;
            case SSLConstants.TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256";
                break;
            case SSLConstants.TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384";
                break;
            case SSLConstants.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
                break;
            case SSLConstants.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";
                break;
            case SSLConstants.TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256";
                break;
            case SSLConstants.TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384";
                break;

            // Reached for any code without a case above, including codes that cipherSuiteCodes
            // knows. The message names the value and its index, so an unknown third element
            // reports "for #2". The exception leaves the loop, and names already converted are
            // discarded.
            default:
                throw new AXSecurityException("unsupported cipher type: "
                        + ciphers[i] + " for #" + i);
            }

        }
        // The array reaches the filter only after every element has converted. Callers receive the
        // filter's output, not retval itself.
        return SSLFactory.filter_ciphers.filter(retval);
    }

    /**
     * Looks up a suite name and returns its SSLConstants code, or 0 when the name is not in
     * cipherSuiteCodes. A null name is not an error: HashMap accepts a null key, finds no entry,
     * and the method logs and returns 0. Matching is case-sensitive, unlike isCipherSupported
     * below.
     */
    public static int convertCipher(String cipher) {
        Integer retval = cipherSuiteCodes.get(cipher);
        if (retval != null)
            return (retval.intValue());

        // A miss is logged only at trace level, so an unmapped suite negotiated on a session goes
        // unreported under ordinary logging settings.
        LoggerFactory.getLogger(JSSEUtil.class).trace(
                "Can't convert " + cipher);
        // Callers get 0 instead of an exception, so getSSLInfo still builds its result for a suite
        // the table lacks.
        return 0;
    }

    /**
     * Get SSL Info.
     * 
     * @param sock
     *            The socket instance
     * @return The SSL Info
     */
    public static SSLInfo getSSLInfo(Socket sock) throws AXSecurityException {
        // A plain socket yields null instead of an exception. So does a null socket, since
        // instanceof is false for null. Callers must check the result.
        if (!(sock instanceof SSLSocket))
            return null;
        SSLSocket sslsock = (SSLSocket) sock;
        // SSLSocket.getSession starts the handshake when none has completed yet, so this call can
        // block on network I/O.
        SSLSession sess = sslsock.getSession();

        Certificate[] peerCertificates = null;

        // A peer that did not authenticate makes getPeerCertificates throw. The exception is
        // swallowed, so the result still reports cipher, session id and protocol, with a null
        // certificate array.
        try {
            peerCertificates = sess.getPeerCertificates();
        } catch (SSLPeerUnverifiedException spue) {
            // peer is unvalidated
        }

        // When there is no verified chain, certs stays null rather than becoming an empty array,
        // and SSLInfoImpl receives it as null.
        Cert[] certs = null;
        if (peerCertificates != null) {
            certs = new Cert[peerCertificates.length];
            for (int i = 0; i < peerCertificates.length; i++) {
                // The chain order is kept, so index 0 remains the peer's own certificate as JSSE
                // reports it. Anything CertFactory.createCert throws is not caught here, and in
                // that case no SSLInfo is returned.
                certs[i] = CertFactory.createCert(peerCertificates[i]);
            }
        }

        // The suite name is read twice: once converted through convertCipher, which gives 0 when
        // the name is unmapped, and once passed as the raw string. The session id bytes are
        // rendered as hex by HashCodeUtil.toHex.
        return new SSLInfoImpl(convertCipher(sess.getCipherSuite()), certs,
                HashCodeUtil.toHex(sess.getId()), 0, sess.getCipherSuite(),
                sess.getProtocol());
    }

    /**
     * Enables the suites named by the given codes on a server socket; a null array leaves the
     * socket untouched. If the socket rejects the converted list with IllegalArgumentException,
     * the method retries with only those requested names the socket reports as supported. If none
     * of them remain, the socket keeps its previous suites and no error is raised.
     */
    public static void setEnabledCipherSuites(SSLServerSocket sock,
            int[] ciphers) throws AXSecurityException {
        try {
            try {
                // convertCiphers runs inside the inner try. An unknown code therefore throws
                // AXSecurityException, which is not an IllegalArgumentException, so it skips the
                // fallback and is wrapped by the outer catch.
                if (ciphers != null)
                    sock.setEnabledCipherSuites(convertCiphers(ciphers));
            } catch (java.lang.IllegalArgumentException iae) {
                // ciphers cannot be null here, because the try body does nothing when it is null.
                // The codes are converted a second time, so the filter runs again on the same
                // input.
                String[] supported = sock.getSupportedCipherSuites();
                String[] prefs = intersectCipherSuites(supported,
                        convertCiphers(ciphers));
                // A null prefs means no requested name is supported. The socket is left as it was,
                // and the call still returns normally.
                if (prefs != null)
                    sock.setEnabledCipherSuites(prefs);
            }
        } catch (Exception e) {
            // Every failure leaves as a new AXSecurityException with the original as its cause.
            // This includes an AXSecurityException from convertCiphers and any exception from the
            // retry.
            throw new AXSecurityException("setEnabledCipherSuites error", e);
        }
    }

    /**
     * Follows the same flow as the server-socket overload but takes suite names directly. There is
     * no code conversion, no SSLFactory filter, and no exception for an unknown code; names go to
     * the socket exactly as given.
     */
    public static void setEnabledCipherSuites(SSLSocket sock,
            String[] ciphersuites) throws AXSecurityException {
        try {
            try {
                // JSSE rejects the whole array with IllegalArgumentException if any one name is
                // unsupported, and that is what triggers the fallback. On success, the socket's
                // enabled list is replaced, not extended.
                if (ciphersuites != null)
                    sock.setEnabledCipherSuites(ciphersuites);
            } catch (java.lang.IllegalArgumentException iae) {
                // Example: with supported {A, B} and requested {B, C}, the intersection is {B},
                // and only B is then enabled on the socket.
                String[] supported = sock.getSupportedCipherSuites();
                String[] prefs = intersectCipherSuites(supported, ciphersuites);
                // A null prefs, meaning nothing in common, leaves the socket's current suites in
                // place without an error.
                if (prefs != null)
                    sock.setEnabledCipherSuites(prefs);
            }
        } catch (Exception e) {
            // Wraps a failure from either attempt, including an IllegalArgumentException thrown by
            // the retry itself.
            throw new AXSecurityException("setEnabledCipherSuites error", e);
        }
    }

    /**
     * Intersect a requested list of cipher suites with those that are
     * supported.
     * 
     * @param supported
     *            A list of ciphersuites that are supported
     * @param requested
     *            A list of ciphersuites that are requested
     * @return A list of ciphersuites that are both supported and requested,
     *         or null if there are none
     */
    private static String[] intersectCipherSuites(String[] supported,
            String[] requested) {
        // The result keeps the order of requested, and a name requested twice appears twice.
        ArrayList<String> list = new ArrayList<String>();
        // A null requested array throws NullPointerException here. Null elements of requested are
        // dropped, because isCipherSupported returns false for them.
        for (int i = 0; i < requested.length; i++) {
            if (isCipherSupported(supported, requested[i])) {
                list.add(requested[i]);
            }
        }
        // An empty intersection gives null rather than an empty array, and both callers check for
        // null before touching the socket.
        if (list.size() > 0)
            return list.toArray(new String[list.size()]);
        else
            return null;
    }

    /**
     * Performs a linear, case-insensitive search of ciphers for cipher. It is called once per
     * requested name, so intersecting n requested names against m supported ones costs n times m
     * comparisons.
     */
    private static boolean isCipherSupported(String[] ciphers, String cipher) {
        // The guard is needed because equalsIgnoreCase is invoked on cipher. A null entry in
        // ciphers causes no error, since equalsIgnoreCase(null) returns false.
        if (cipher == null)
            return false;
        for (int i = 0; i < ciphers.length; i++) {
            // Because matching ignores case, "tls_aes_128_gcm_sha256" counts as supported when the
            // socket lists the upper-case name. The caller keeps the requested spelling, not the
            // supported one.
            if (cipher.equalsIgnoreCase(ciphers[i]))
                return true;
        }
        return false;
    }

}
