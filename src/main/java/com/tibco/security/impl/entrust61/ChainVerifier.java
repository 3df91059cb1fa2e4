/*
 * Declares a yes-or-no check on whether an X.509 certificate chain verifies.
 */
package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;

import iaik.x509.X509Certificate;

interface ChainVerifier {
    public boolean verifyChain(X509Certificate[] chain) throws AXSecurityException;
}
