/*
 * Translates between the integer cipher-suite codes of SSLConstants and IAIK CipherSuite objects,
 * and reads a connected IAIK SSLSocket into an SSLInfo record. Codes become suites through the
 * switch in toCipherSuites, which also drops non-FIPS suites when SecurityConfig reports FIPS
 * mode. Suites become codes again through the static cipherCodes map in toCipherCode. getSSLInfo
 * combines that reverse lookup with the peer chain, session ID and protocol name, while
 * getCipherNames sends the factory's supported codes through the forward path once and caches the
 * sorted algorithm names. The map and the switch cover the same 21 suites, so a suite added to one
 * must also be added to the other.
 */
package com.tibco.security.ssl.chain;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SSLFactory_entrust6;
import com.tibco.security.ssl.SSLConstants;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.internal.SSLInfoImpl;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Session;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL helper methods.
 */
public class SSLSupport
{
    /**
     * Reverse of the switch in toCipherSuites: it gives the SSLConstants code for an IAIK suite,
     * is filled once in the static block and is only read by the code here.
     */
    static HashMap<CipherSuite, Integer> cipherCodes = new HashMap<CipherSuite, Integer>(22);
    /**
     * Stays null until the first getCipherNames call fills it, and is handed out only as a clone.
     */
    static String[] cipherNamesCache;
    /**
     * Allow-list used in FIPS mode: only these nine RSA, DHE_DSS and DHE_RSA suites with 3DES or
     * AES survive toCipherSuites.
     */
    static final CipherSuiteList fipsCipherSuites;

    static {
        cipherCodes.put(CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5, SSLConstants.SSL_RSA_EXPORT_WITH_RC4_40_MD5);
        cipherCodes.put(CipherSuite.SSL_RSA_WITH_RC4_128_MD5, SSLConstants.SSL_RSA_WITH_RC4_128_MD5);
        cipherCodes.put(CipherSuite.SSL_RSA_WITH_RC4_128_SHA, SSLConstants.SSL_RSA_WITH_RC4_128_SHA);
        cipherCodes.put(CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5, SSLConstants.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5);
        cipherCodes.put(CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA, SSLConstants.SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA);
        cipherCodes.put(CipherSuite.SSL_RSA_WITH_DES_CBC_SHA, SSLConstants.SSL_RSA_WITH_DES_CBC_SHA);
        cipherCodes.put(CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA, SSLConstants.SSL_RSA_WITH_3DES_EDE_CBC_SHA);
        cipherCodes.put(CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, SSLConstants.TLS_RSA_WITH_AES_128_CBC_SHA);
        cipherCodes.put(CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA, SSLConstants.TLS_RSA_WITH_AES_256_CBC_SHA);
        cipherCodes.put(CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA, SSLConstants.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA);
        cipherCodes.put(CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA, SSLConstants.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA);
        cipherCodes.put(CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA, SSLConstants.SSL_DHE_DSS_WITH_DES_CBC_SHA);
        cipherCodes.put(CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA, SSLConstants.SSL_DHE_RSA_WITH_DES_CBC_SHA);
        cipherCodes.put(CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA, SSLConstants.SSL_DHE_RSA_EXPORT_WITH_DES_40_CBC_SHA);
        cipherCodes.put(CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, SSLConstants.SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA);
        cipherCodes.put(CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA, SSLConstants.TLS_DHE_DSS_WITH_AES_128_CBC_SHA);
        cipherCodes.put(CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA, SSLConstants.TLS_DHE_DSS_WITH_AES_256_CBC_SHA);
        cipherCodes.put(CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA, SSLConstants.TLS_DHE_RSA_WITH_AES_128_CBC_SHA);
        cipherCodes.put(CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA, SSLConstants.TLS_DHE_RSA_WITH_AES_256_CBC_SHA);

        // The two NULL-cipher suites are mapped too, so toCipherCode can report them even though
        // they are not in the FIPS list.
        cipherCodes.put(CipherSuite.SSL_RSA_WITH_NULL_MD5, SSLConstants.SSL_RSA_WITH_NULL_MD5);
        cipherCodes.put(CipherSuite.SSL_RSA_WITH_NULL_SHA, SSLConstants.SSL_RSA_WITH_NULL_SHA);

        fipsCipherSuites = new CipherSuiteList(new CipherSuite[]{
            CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
            CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
            CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
            CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
            CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
            CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
            CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
            CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
            CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
        });
    }

    /**
     * Converts a list of array codes into CipherSuites.
     */
    protected static CipherSuite[] toCipherSuites(
        int[] cipherSuiteCodes)
        throws AXSecurityException
    {
        // The output keeps the input's order and length, so an empty input gives an empty array
        // and a repeated code gives a repeated suite.
        CipherSuite[] cipherSuites = new CipherSuite[cipherSuiteCodes.length];
        for(int i=0; i<cipherSuiteCodes.length; i++) {
            // Each code maps to exactly one IAIK constant, and any code outside these 21 throws,
            // even in FIPS mode, because mapping finishes before filtering starts.
            switch(cipherSuiteCodes[i]) {
            case SSLConstants.SSL_RSA_WITH_NULL_MD5:
                cipherSuites[i] = CipherSuite.SSL_RSA_WITH_NULL_MD5;
                break;
            case SSLConstants.SSL_RSA_WITH_NULL_SHA:
                cipherSuites[i] = CipherSuite.SSL_RSA_WITH_NULL_SHA;
                break;
            case SSLConstants.SSL_RSA_EXPORT_WITH_RC4_40_MD5:
                cipherSuites[i] = CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5;
                break;
            case SSLConstants.SSL_RSA_WITH_RC4_128_MD5:
                cipherSuites[i] = CipherSuite.SSL_RSA_WITH_RC4_128_MD5;
                break;
            case SSLConstants.SSL_RSA_WITH_RC4_128_SHA:
                cipherSuites[i] = CipherSuite.SSL_RSA_WITH_RC4_128_SHA;
                break;
            case SSLConstants.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5:
                cipherSuites[i] = CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5;
                break;
            case SSLConstants.SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA:
                cipherSuites[i] = CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA;
                break;
            case SSLConstants.SSL_RSA_WITH_DES_CBC_SHA:
                cipherSuites[i] = CipherSuite.SSL_RSA_WITH_DES_CBC_SHA;
                break;
            case SSLConstants.SSL_RSA_WITH_3DES_EDE_CBC_SHA:
                cipherSuites[i] = CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA;
                break;
            case SSLConstants.TLS_RSA_WITH_AES_128_CBC_SHA:
                cipherSuites[i] = CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA;
                break;
            case SSLConstants.TLS_RSA_WITH_AES_256_CBC_SHA:
                cipherSuites[i] = CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA;
                break;
            case SSLConstants.SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA:
                cipherSuites[i] = CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA;
                break;
            case SSLConstants.SSL_DHE_DSS_WITH_DES_CBC_SHA:
                cipherSuites[i] = CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA;
                break;
            case SSLConstants.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA:
                cipherSuites[i] = CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA;
                break;
            case SSLConstants.TLS_DHE_DSS_WITH_AES_128_CBC_SHA:
                cipherSuites[i] = CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA;
                break;
            case SSLConstants.TLS_DHE_DSS_WITH_AES_256_CBC_SHA:
                cipherSuites[i] = CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA;
                break;
            case SSLConstants.SSL_DHE_RSA_EXPORT_WITH_DES_40_CBC_SHA:
                cipherSuites[i] = CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA;
                break;
            case SSLConstants.SSL_DHE_RSA_WITH_DES_CBC_SHA:
                cipherSuites[i] = CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA;
                break;
            case SSLConstants.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA:
                cipherSuites[i] = CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA;
                break;
            case SSLConstants.TLS_DHE_RSA_WITH_AES_128_CBC_SHA:
                cipherSuites[i] = CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA;
                break;
            case SSLConstants.TLS_DHE_RSA_WITH_AES_256_CBC_SHA:
                cipherSuites[i] = CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA;
                break;
            default:
                throw new AXSecurityException
                    ("unsupported cipher type: "+cipherSuiteCodes[i]);
            }
        }
        // In FIPS mode, filtering runs after mapping and keeps the order. For example, codes for
        // RC4_128_MD5 then TLS_RSA_WITH_AES_128_CBC_SHA give a one-element array holding only the
        // AES suite, and if no code survives the result is an empty array, not an error.
        if (SecurityConfig.getInstance().isFIPSMode()) {
            ArrayList<CipherSuite> list = new ArrayList<CipherSuite>(cipherSuites.length);
            for(CipherSuite suite : cipherSuites) {
                if (fipsCipherSuites.contains(suite)) {
                    list.add(suite);
                }
            }
            return list.toArray(new CipherSuite[list.size()]);
        }
        return cipherSuites;
    }

    /**
     * Converts a CipherSuite instance to its integer code.
     */
    protected static int toCipherCode(CipherSuite suite)
    {
        // A null suite, as when getSSLInfo runs with no active suite, returns 0 without logging. A
        // suite missing from cipherCodes logs its ID and availability and also returns 0, so the
        // result alone cannot tell these two cases apart.
        if (suite != null) {
            Integer code = cipherCodes.get(suite);
            if (code != null) {
                return code.intValue();
            }
            Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");
            logger.error(
                    "Can't convert " + suite +
                    " " + suite.getID() +
                    "; available=" + suite.isAvailable());
        }
        return 0;
    }

    /**
     * Constructs a new SSLInfo object for the given Socket.
     *
     * @param socket input socket
     */
    @SuppressWarnings("deprecation")
    public static SSLInfo getSSLInfo(Socket socket)
        throws AXSecurityException
    {
        // A socket that is not an IAIK SSLSocket gives null rather than an exception, so callers
        // must check the result.
        if (!(socket instanceof SSLSocket)) {
            return null;
        }
        SSLSocket sslSocket = (SSLSocket)socket;
        // Each peer X509 certificate is wrapped by CertFactory in the same order, and a null chain
        // stays null rather than becoming an empty array.
        X509Certificate[] x509CertChain = sslSocket.getPeerCertificateChain();
        Cert[] peerCertificateChain = x509CertChain == null ?
            null : new Cert[x509CertChain.length];
        if (peerCertificateChain != null) {
            for (int i = 0; i < x509CertChain.length; ++i) {
                peerCertificateChain[i] =
                    CertFactory.createCert(x509CertChain[i]);
            }
        }
        // A null session, as before the handshake completes, gives a null session ID and protocol.
        Session session = sslSocket.getSession();
        // With no active suite, the record gets code 0, strength 0 and the name
        // SSL_NULL_WITH_NULL_NULL; otherwise the name is the suite's cipher algorithm, the same
        // kind of string getCipherNames returns.
        CipherSuite cipherSuite = sslSocket.getActiveCipherSuite();
        return new SSLInfoImpl(
            toCipherCode(cipherSuite),
            peerCertificateChain,
            session == null ? null : session.getID().toString(),
            cipherSuite == null ? 0 : cipherSuite.getKeyLength(),
            cipherSuite == null ?
                "SSL_NULL_WITH_NULL_NULL" : cipherSuite.getCipherAlgorithm(),
            session == null ? null : versionName(session.getVersion())
        );
    }

    // Protocol version numbers: 0x0301 = TLS 1.0, 0x0300 = SSL 3.0, 2 = SSL 2.0
    private static String versionName(int version)
    {
        if (version == SSLConstants.VERSION_TLS10) {
            return "TLSv1";
        }
        if (version == SSLConstants.VERSION_SSL30) {
            return "SSLv3";
        }
        if (version == 2) {
            return "SSLv2";
        }
        // Any other value is given in decimal, so 0x0302 comes out as Unknown SSL version 770.
        return "Unknown SSL version "+version;
    }

    static String[] cipherNames(
        CipherSuiteList list)
    {
        // The array is sized from list.size() and filled in the list's enumeration order, so a
        // sorted list yields names in that order and an empty list gives an empty array.
        String[] array = new String[list.size()];
        int counter = 0;
        for(Enumeration<?> e = list.elements(); e.hasMoreElements();) {
            CipherSuite s = (CipherSuite)e.nextElement();
            array[counter++] = s.getCipherAlgorithm();
        }
        return array;
    }

    /**
     * Gets a list of SSL cipher names
     *
     */
    public static String[] getCipherNames()
    {
        // The names are built on first use: the factory's supported codes pass through
        // toCipherSuites, so the FIPS setting in force at that moment decides the cached names for
        // every later call.
        if (cipherNamesCache == null) {
            try {
                CipherSuite[] suites = toCipherSuites(
                    SSLFactory_entrust6.supportedCipherSuites);
                CipherSuiteList list = new CipherSuiteList(suites);
                // Names are taken after sorting, so the returned order is the one
                // CipherSuiteList.sort defines, not the factory's.
                list.sort();
                cipherNamesCache = cipherNames(list);
            } catch (AXSecurityException ex) {
                // An unknown code in the factory's list is rethrown unchecked, because this method
                // declares no checked exception.
                throw new RuntimeException(ex);
            }
        }
        // Returns a copy so a caller that edits the array leaves the cache unchanged.
        return cipherNamesCache.clone();
    }
} // class SSLSupport
