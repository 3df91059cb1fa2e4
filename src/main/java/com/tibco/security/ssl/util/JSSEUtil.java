package com.tibco.security.ssl.util;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.impl.util.HashCodeUtil;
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

public class JSSEUtil {

    /**
     * Maps suite names to this package's integer codes. SSL_ and TLS_ spellings of one suite share
     * a code, so either form converts to the same number. Several codes are reused by two names,
     * but a code never maps to two different suites.
     */
    static final HashMap<String, Integer> cipherSuiteCodes = new HashMap<String, Integer>();
    static {
        cipherSuiteCodes.put("SSL_NULL_WITH_NULL_NULL", 0);
        cipherSuiteCodes.put("SSL_RSA_WITH_RC4_128_SHA", 5);
        cipherSuiteCodes.put("SSL_RSA_WITH_RC4_128_MD5", 4);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_128_CBC_SHA", 20);
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_128_CBC_SHA", 20);
        cipherSuiteCodes.put("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 9);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 102);
        cipherSuiteCodes.put("SSL_RSA_WITH_DES_CBC_SHA", 8);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_DES_CBC_SHA", 101);
        cipherSuiteCodes.put("SSL_RSA_EXPORT_WITH_RC4_40_MD5", 3);
        cipherSuiteCodes.put("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 100);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 220);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_128_CBC_SHA", 220);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 120);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_128_CBC_SHA", 120);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_256_CBC_SHA", 21);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 221);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 121);
        cipherSuiteCodes.put("SSL_RSA_WITH_NULL_MD5", 1);
        cipherSuiteCodes.put("SSL_RSA_WITH_NULL_SHA", 2);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 106);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 107);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_256_CBC_SHA256", 61);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 64);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_128_CBC_SHA256", 64);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 103);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_128_CBC_SHA256", 103);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_128_CBC_SHA256", 60);
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_128_CBC_SHA256", 60);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 49188);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 49192);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", 49190);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", 49194);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 49162);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 49172);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 49157);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 49167);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 49187);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 49187);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 49191);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 49191);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 49189);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 49189);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 49193);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_128_CBC_SHA256", 49193);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 49161);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 49161);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 49171);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_128_CBC_SHA", 49171);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 49156);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 49156);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 49166);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_128_CBC_SHA", 49166);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 49196);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 49195);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 49200);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_256_GCM_SHA384", 157);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", 49198);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", 49202);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 159);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", 163);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 49199);
        cipherSuiteCodes.put("TLS_RSA_WITH_AES_128_GCM_SHA256", 156);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", 49197);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", 49201);
        cipherSuiteCodes.put("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 158);
        cipherSuiteCodes.put("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 162);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 49160);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 49160);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 49170);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 49170);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 49155);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 49155);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 49165);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 49165);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 212);
        cipherSuiteCodes.put("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", 49159);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_RC4_128_SHA", 49159);
        cipherSuiteCodes.put("TLS_ECDHE_RSA_WITH_RC4_128_SHA", 49169);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_RC4_128_SHA", 49169);
        cipherSuiteCodes.put("TLS_ECDH_ECDSA_WITH_RC4_128_SHA", 49154);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_RC4_128_SHA", 49154);
        cipherSuiteCodes.put("TLS_ECDH_RSA_WITH_RC4_128_SHA", 49164);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_RC4_128_SHA", 49164);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 49199);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_128_GCM_SHA256", 162);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_256_CBC_SHA", 121);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_256_CBC_SHA256", 106);
        cipherSuiteCodes.put("SSL_DHE_DSS_WITH_AES_256_GCM_SHA384", 163);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_128_GCM_SHA256", 158);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_256_CBC_SHA", 221);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_256_CBC_SHA256", 107);
        cipherSuiteCodes.put("SSL_DHE_RSA_WITH_AES_256_GCM_SHA384", 159);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", 49197);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 49157);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", 49190);
        cipherSuiteCodes.put("SSL_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", 49198);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 49195);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 49162);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 49188);
        cipherSuiteCodes.put("SSL_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 49196);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_256_CBC_SHA", 49172);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 49192);
        cipherSuiteCodes.put("SSL_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 49200);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_128_GCM_SHA256", 49201);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_256_CBC_SHA", 49167);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_256_CBC_SHA384", 49194);
        cipherSuiteCodes.put("SSL_ECDH_RSA_WITH_AES_256_GCM_SHA384", 49202);
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_128_GCM_SHA256", 156);
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_256_CBC_SHA", 21);
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_256_CBC_SHA256", 61);
        cipherSuiteCodes.put("SSL_RSA_WITH_AES_256_GCM_SHA384", 157);
        cipherSuiteCodes.put("TLS_AES_128_GCM_SHA256", 4865);
        cipherSuiteCodes.put("TLS_AES_256_GCM_SHA384", 4866);
        cipherSuiteCodes.put("TLS_CHACHA20_POLY1305_SHA256", 4867);

        /**
         * This value is used to signal a fake TLS cipher suite which signals
         * the server that the client supports the "renegotiation_info"
         * extension without actually sending the extension.
         */
        cipherSuiteCodes.put("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 255);

    }

    /**
     * Reverse of convertCipher. For a code shared by an SSL_ and a TLS_ name, the name written
     * back is the one chosen in the switch. For example, 20 always becomes
     * "TLS_RSA_WITH_AES_128_CBC_SHA" and never the SSL_ spelling. The round trip is therefore
     * exact on codes but not on names.
     */
    public static String[] convertCiphers(int[] ciphers)
            throws AXSecurityException {
        // One output slot per input code, in the same order. An empty array gives an empty result.
        // A null array throws NullPointerException here.
        String[] retval = new String[ciphers.length];

        for (int i = 0; i < ciphers.length; i++) {
            switch (ciphers[i]) {
            case 1:
                retval[i] = "SSL_RSA_WITH_NULL_MD5";
                break;
            case 2:
                retval[i] = "SSL_RSA_WITH_NULL_SHA";
                break;
            case 3:
                retval[i] = "SSL_RSA_EXPORT_WITH_RC4_40_MD5";
                break;
            case 4:
                retval[i] = "SSL_RSA_WITH_RC4_128_MD5";
                break;
            case 5:
                retval[i] = "SSL_RSA_WITH_RC4_128_SHA";
                break;
            case 7:
                retval[i] = "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA";
                break;
            case 8:
                retval[i] = "SSL_RSA_WITH_DES_CBC_SHA";
                break;
            case 9:
                retval[i] = "SSL_RSA_WITH_3DES_EDE_CBC_SHA";
                break;

            case 20:
                retval[i] = "TLS_RSA_WITH_AES_128_CBC_SHA";
                break;
            case 21:
                retval[i] = "TLS_RSA_WITH_AES_256_CBC_SHA";
                break;
            case 60:
                retval[i] = "TLS_RSA_WITH_AES_128_CBC_SHA256";
                break;
            case 61:
                retval[i] = "TLS_RSA_WITH_AES_256_CBC_SHA256";
                break;
            case 64:
                retval[i] = "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256";
                break;
            case 100:
                retval[i] = "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA";
                break;
            case 101:
                retval[i] = "SSL_DHE_DSS_WITH_DES_CBC_SHA";
                break;
            case 102:
                retval[i] = "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA";
                break;
            case 103:
                retval[i] = "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256";
                break;
            case 106:
                retval[i] = "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256";
                break;
            case 107:
                retval[i] = "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256";
                break;
            case 120:
                retval[i] = "TLS_DHE_DSS_WITH_AES_128_CBC_SHA";
                break;
            case 121:
                retval[i] = "TLS_DHE_DSS_WITH_AES_256_CBC_SHA";
                break;
            case 156:
                retval[i] = "TLS_RSA_WITH_AES_128_GCM_SHA256";
                break;
            case 157:
                retval[i] = "TLS_RSA_WITH_AES_256_GCM_SHA384";
                break;
            case 158:
                retval[i] = "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256";
                break;
            case 159:
                retval[i] = "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384";
                break;
            case 162:
                retval[i] = "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256";
                break;
            case 163:
                retval[i] = "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384";
                break;
            case 210:
                retval[i] = "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA";
                break;
            case 211:
                retval[i] = "SSL_DHE_RSA_WITH_DES_CBC_SHA";
                break;
            case 212:
                retval[i] = "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA";
                break;
            case 220:
                retval[i] = "TLS_DHE_RSA_WITH_AES_128_CBC_SHA";
                break;
            case 221:
                retval[i] = "TLS_DHE_RSA_WITH_AES_256_CBC_SHA";
                break;
            case 255:
                retval[i] = "TLS_EMPTY_RENEGOTIATION_INFO_SCSV";
                break;
            case 4865:
                retval[i] = "TLS_AES_128_GCM_SHA256";
                break;
            case 4866:
                retval[i] = "TLS_AES_256_GCM_SHA384";
                break;
            case 4867:
                retval[i] = "TLS_CHACHA20_POLY1305_SHA256";
                break;

            case 49154:
                retval[i] = "TLS_ECDH_ECDSA_WITH_RC4_128_SHA";
                break;
            case 49155:
                retval[i] = "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA";
                break;
            case 49156:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA";
                break;
            case 49157:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA";
                break;
            case 49159:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA";
                break;
            case 49160:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA";
                break;
            case 49161:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA";
                break;
            case 49162:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA";
                break;
            case 49164:
                retval[i] = "TLS_ECDH_RSA_WITH_RC4_128_SHA";
                break;
            case 49165:
                retval[i] = "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA";
                break;
            case 49166:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA";
                break;
            case 49167:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA";
                break;
            case 49169:
                retval[i] = "TLS_ECDHE_RSA_WITH_RC4_128_SHA";
                break;
            case 49170:
                retval[i] = "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA";
                break;
            case 49171:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";
                break;
            case 49172:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";
                break;
            case 49187:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256";
                break;
            case 49188:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384";
                break;
            case 49189:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256";
                break;
            case 49190:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384";
                break;
            case 49191:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";
                break;
            case 49192:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384";
                break;
            case 49193:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256";
                break;
            case 49194:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384";
                break;
            case 49195:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256";
                break;
            case 49196:
                retval[i] = "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384";
                break;
            case 49197:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256";
                break;
            case 49198:
                retval[i] = "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384";
                break;
            case 49199:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
                break;
            case 49200:
                retval[i] = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";
                break;
            case 49201:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256";
                break;
            case 49202:
                retval[i] = "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384";
                break;

            // Any code without a case fails the whole call, and the exception names the bad value
            // and its index. Code 0 is in the name table but has no case here, so it is rejected.
            // Codes 7, 210 and 211 convert here but are not in the name table, so convertCipher
            // cannot map their names back.
            default:
                throw new AXSecurityException("unsupported cipher type: "
                        + ciphers[i] + " for #" + i);
            }

        }
        // The converted names go through the factory's cipher filter before being returned. The
        // result may therefore hold fewer entries than the input, or different ones.
        return SSLFactory.filter_ciphers.filter(retval);
    }

    /**
     * Unknown or null names are not an error. They are logged at trace level and return 0, so
     * callers cannot tell "unknown" from the table's own 0 entry.
     */
    public static int convertCipher(String cipher) {
        // HashMap allows a null key, so a null cipher reaches the not-found path instead of
        // throwing.
        Integer retval = cipherSuiteCodes.get(cipher);
        if (retval != null)
            return (retval.intValue());

        LoggerFactory.getLogger(JSSEUtil.class).trace(
                "Can't convert " + cipher);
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
        // Plain sockets have no session, so the result is null rather than an exception. Callers
        // must check for null.
        if (!(sock instanceof SSLSocket))
            return null;
        SSLSocket sslsock = (SSLSocket) sock;
        // On an SSLSocket this can run the handshake if it has not happened yet. If the handshake
        // fails, the session is an invalid placeholder rather than a thrown error.
        SSLSession sess = sslsock.getSession();

        Certificate[] peerCertificates = null;

        // An unauthenticated peer throws here. The exception is swallowed, and certs stays null in
        // the returned info rather than an empty array.
        try {
            peerCertificates = sess.getPeerCertificates();
        } catch (SSLPeerUnverifiedException spue) {
            // peer is unvalidated
        }

        Cert[] certs = null;
        if (peerCertificates != null) {
            // The certificate order follows the session's chain order, peer first.
            certs = new Cert[peerCertificates.length];
            for (int i = 0; i < peerCertificates.length; i++) {
                certs[i] = CertFactory.createCert(peerCertificates[i]);
            }
        }

        // The suite name is passed both raw and as its code. An unmapped suite still carries its
        // name, with code 0. The session id is passed as hex text.
        return new SSLInfoImpl(convertCipher(sess.getCipherSuite()), certs,
                HashCodeUtil.toHex(sess.getId()), 0, sess.getCipherSuite(),
                sess.getProtocol());
    }

    /**
     * A null cipher array leaves the socket's current suites unchanged. Codes are converted and
     * filtered before being applied.
     */
    public static void setEnabledCipherSuites(SSLServerSocket sock,
            int[] ciphers) throws AXSecurityException {
        try {
            try {
                if (ciphers != null)
                    sock.setEnabledCipherSuites(convertCiphers(ciphers));
            } catch (java.lang.IllegalArgumentException iae) {
                String[] supported = sock.getSupportedCipherSuites();
                String[] prefs = intersectCipherSuites(supported,
                        convertCiphers(ciphers));
                // When none of the requested suites is supported, the intersection is null and the
                // socket keeps whatever suites it had enabled before.
                if (prefs != null)
                    sock.setEnabledCipherSuites(prefs);
            }
        } catch (Exception e) {
            throw new AXSecurityException("setEnabledCipherSuites error", e);
        }
    }

    /**
     * Takes names as given, without conversion or filtering. A null array leaves the socket
     * unchanged.
     */
    public static void setEnabledCipherSuites(SSLSocket sock,
            String[] ciphersuites) throws AXSecurityException {
        try {
            try {
                if (ciphersuites != null)
                    sock.setEnabledCipherSuites(ciphersuites);
            } catch (java.lang.IllegalArgumentException iae) {
                String[] supported = sock.getSupportedCipherSuites();
                String[] prefs = intersectCipherSuites(supported, ciphersuites);
                // A null intersection leaves the socket's current suites untouched rather than
                // enabling an empty list.
                if (prefs != null)
                    sock.setEnabledCipherSuites(prefs);
            }
        } catch (Exception e) {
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
        // Walks the requested list, not the supported one, so the caller's preference order is
        // kept.
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < requested.length; i++) {
            if (isCipherSupported(supported, requested[i])) {
                list.add(requested[i]);
            }
        }
        // An empty intersection is reported as null, not as an empty array. The setters rely on
        // this to skip the update.
        if (list.size() > 0)
            return list.toArray(new String[list.size()]);
        else
            return null;
    }

    /**
     * Names are compared case-insensitively, and a null requested name is never a match. A null
     * entry in the supported list simply fails to match.
     */
    private static boolean isCipherSupported(String[] ciphers, String cipher) {
        if (cipher == null)
            return false;
        for (int i = 0; i < ciphers.length; i++) {
            if (cipher.equalsIgnoreCase(ciphers[i]))
                return true;
        }
        return false;
    }

}
