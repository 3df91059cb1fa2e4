package com.tibco.security.ocsp;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import java.io.PrintStream;

/**
 * Checks the revocation status of certificates; the caller hands in its implementation.
 */
public interface OCSPProvider
{
    /**
     * @param trace where to write trace messages, or null
     * @param chain the certificates to check, the end entity first
     * @throws AXSecurityException if a certificate is revoked or its status can't be had
     */
    public void doOCSPValidation(PrintStream trace, Cert[] chain) throws AXSecurityException;
}
