package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate held in the form of the security vendor.
 * Acquire one through {@link CertFactory}.
 */
public interface Cert extends Serializable
{
    /**
     * Reads one DER or PEM certificate from the stream.
     *
     * @param strm the stream to read from
     * @throws IOException on a read error
     * @throws AXSecurityException if the data is no certificate
     */
    void init(InputStream strm) throws IOException, AXSecurityException;

    /**
     * Wraps a JCA certificate.
     *
     * @param cert the certificate
     * @throws AXSecurityException security exception
     */
    void init(X509Certificate cert) throws AXSecurityException;

    /**
     * Wraps a certificate object of a type the vendor supports.
     *
     * @param obj the certificate
     * @throws AXSecurityException if the type is not supported
     */
    void init(Object obj) throws AXSecurityException;

    /**
     * @return the certificate as a JCA certificate
     * @throws AXSecurityException security exception
     */
    X509Certificate getCertificate() throws AXSecurityException;

    /**
     * @return the certificate object of the vendor
     * @throws AXSecurityException security exception
     */
    Object getContents() throws AXSecurityException;

    /**
     * @return the subject's distinguished name
     */
    Principal getSubjectDN();

    /**
     * @return the issuer's distinguished name
     */
    Principal getIssuerDN();

    /**
     * @return the MD5 fingerprint of the encoding, or null
     */
    byte[] getFingerprint();

    /**
     * @param rdn the attribute name, for example CN
     * @return the value of that attribute in the subject
     * @throws AXSecurityException if the subject has no such attribute
     */
    String getRDNFromSubject(String rdn) throws AXSecurityException;

    /**
     * @return the DER encoding
     * @throws AXSecurityException security exception
     */
    byte[] getEncoded() throws AXSecurityException;
}
