package com.tibco.security;

import com.tibco.security.impl.certs.SecurityConfig;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * <p>
 * Provides a simple and uniform interface for TrustedCertificate storage for all cryptographic
 * implementations.
 * </p>
 */

public final class TrustedCertsFactory {

    /** the content type for PKCS7 document store. */
    public static final String PKCS7 = "PKCS7";
    /** the content type for NETSCAPE database files. */
    public static final String NETSCAPE = "NETSCAPE";

    /* lazily obtained crypto factory */
    private static SecurityConfig factory = null;

    /**
     * Static factory method for the Crypto Implementation.
     * This method builds an instance of the TrustedCerts.
     *
     * @param file     The file to initialize the TrustedCerts with.
     * @param format   the content type, for example {@link #PKCS7}
     * @throws java.io.IOException if there is an I/O exception when reading the file.
     * @throws AXSecurityException a general exception
     * @return a TrustedCerts which wraps the file input.
     */
    public static synchronized TrustedCerts createTrustedCerts(InputStream file, String format)  throws IOException, AXSecurityException {
        // The factory is fetched once and reused by every later call. ensureFactory is called only
        // from synchronized methods, so the null check and the assignment cannot interleave
        // between threads.
        ensureFactory();
        TrustedCerts tc = factory.allocateTrustedCerts();
        // If init throws, the allocated instance is dropped and the caller receives only the
        // exception.
        tc.init(file,format);
        return tc;
    }

    /**
     * Static factory method for the Crypto Implementation.
     * <p>
     * This method wraps an array of Cert objects.
     * </p>
     *
     * @param certList The list of certificates to initialize from
     * @throws AXSecurityException a general exception
     * @return a TrustedCerts which wraps the certList array.
     */
    public static synchronized TrustedCerts createTrustedCerts(Cert[] certList)  throws AXSecurityException {
        ensureFactory();
        TrustedCerts tc = factory.allocateTrustedCerts();
        tc.init(certList);
        return tc;
    }

    /**
     * Static factory method for the Crypto Implementation.
     * <p>
     * This method wraps a standard java array of X509Certificate objects.
     * </p>
     *
     * @param certList The list of certificates to initialize from
     * @throws AXSecurityException a general exception
     * @return a TrustedCerts which wraps the certList array.
     */
    public static synchronized TrustedCerts createTrustedCerts(X509Certificate[] certList)  throws AXSecurityException {
        ensureFactory();
        TrustedCerts tc = factory.allocateTrustedCerts();
        // The certificates are converted to Cert objects first, so both array types go through the
        // same init path.
        tc.init(CertUtils.convertCertificateList(certList));
        return tc;
    }

    /**
     * Static factory method for the Crypto Implementation.
     * This method builds an empty instance of the TrustedCerts.
     *
     * @throws AXSecurityException a general exception
     * @return an empty TrustedCerts.
     */
    public static TrustedCerts createTrustedCerts()  throws AXSecurityException {
        // Not synchronized itself; locking happens in the overload it delegates to. The result
        // holds no certificates.
        return createTrustedCerts(new Cert[0]);
    }

    /*
     * Obtains the crypto factory on first use.
     */
    private static void ensureFactory() {
        if (factory == null)
            factory = SecurityConfig.getInstance();
    }

}
