package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.TrustAnchor;
import java.util.Iterator;
import java.util.Set;

/**
 * TrustedCerts is used to store a collection of Trusted Certificates.
 */
public interface TrustedCerts {

    /**
     * Initialize from a Certificate file.
     *
     * @param file     Certificate file to initialize from
     * @param format   the content type, for example {@link TrustedCertsFactory#PKCS7}
     * @throws java.io.IOException if there is an I/O exception when reading the file.
     * @throws AXSecurityException a general exception
     */
    void init(InputStream file, String format) throws IOException, AXSecurityException;

    /**
     * Initialize from an array of Cert Objects.
     *
     * @param certs The array of certificates to add to the TrustedCerts instance.
     * @throws AXSecurityException a general exception
     */
    void init(Cert[] certs) throws AXSecurityException;

    /**
     * Write out the instance of the TrustedCerts to an output stream.
     *
     * @param os       an output stream
     * @param format   the content type, for example {@link TrustedCertsFactory#PKCS7}
     * @throws java.io.IOException if there is an I/O exception when writing.
     * @throws AXSecurityException a general exception
     */
    void write(OutputStream os, String format) throws IOException, AXSecurityException;

    /**
     * Write a PKCS#7 document out.
     *
     * @param output The output stream
     * @throws java.io.IOException if there is an I/O exception when writing.
     * @throws AXSecurityException a general exception
     * @deprecated
     */
    @Deprecated
    void toPKCS7(OutputStream output) throws IOException, AXSecurityException;

    /**
     * Add a certificate to the TrustedCerts.
     *
     * @param cert certificate to add
     */
    void addCertificate(Cert cert) throws AXSecurityException;

    /**
     * Remove a certificate from the TrustedCerts.
     *
     * @param cert certificate to remove
     */
    void removeCertificate(Cert cert) throws AXSecurityException;

    /**
     * Remove the certificate with the given name.
     *
     * @param certName certificate to remove
     * @throws AXSecurityException a general exception
     */
    void removeCertificate(String certName) throws AXSecurityException;

    /**
     * Get an array of the contents.
     *
     * @return the array containing the current list of certificates.
     */
    Cert[] getCertificateList();

    /**
     * Get the user certificate for the given key.
     *
     * @param key the data associated with the certificate.
     * @return the cert associated with this name/data.
     * @throws AXSecurityException a general exception
     */
    Cert getUserCertificate(String key) throws AXSecurityException;

    /**
     * Get an Iterator over the certificates.
     *
     * @param certName if null get all certs, otherwise specified name
     * @return an Iterator
     * @throws AXSecurityException a general exception
     */
    Iterator<Cert> getCertificates(String certName) throws AXSecurityException;

    /**
     * Release the resources held by this instance.
     */
    void dispose();

    /**
     * Gets a Set of X509 Trusted CAs.
     *
     * @return the set of CAs we trust
     * @throws AXSecurityException for a general security exception
     */

    Set<TrustAnchor> getTrustAnchors() throws AXSecurityException;

}
