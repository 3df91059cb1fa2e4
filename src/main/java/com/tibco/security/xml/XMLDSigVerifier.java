package com.tibco.security.xml;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

/**
 * Verifies one XML signature.
 */
public interface XMLDSigVerifier {

    /**
     * Verifies the signature.
     *
     * @throws AXSecurityException if the signature does not verify or on error
     */
    void verify() throws AXSecurityException;

    /**
     * @return the certificates that the signature's KeyInfo carries
     * @throws AXSecurityException on error
     */
    Cert[] getSigningCertificates() throws AXSecurityException;
}
