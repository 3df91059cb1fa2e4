package com.tibco.security.xml;

import com.tibco.security.AXSecurityException;
import com.tibco.security.TrustedCerts;

/**
 * Supplies the trusted certificates against which signers of XML signatures are checked;
 * implemented by the caller.
 */
public interface XMLTrustManager {

    /**
     * @return the trusted certificates
     * @throws AXSecurityException if they cannot be supplied
     */
    TrustedCerts getTrustedCerts() throws AXSecurityException;
}
