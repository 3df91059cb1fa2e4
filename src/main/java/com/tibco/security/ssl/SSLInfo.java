package com.tibco.security.ssl;

import com.tibco.security.Cert;

/**
 * Provides details of the SSL connection.
 */
public interface SSLInfo {

    /** Returns the cipher suite used on an SSL connection. */
    int getCipherSuite();
    
    /** Returns the number of "bits" used in the cipher strength. */
    int getCipherStrength();
    
    /**
     * Returns a string describing the cipher used in the connection. 
     */
    String getCipherName();
    /**
     * Returns a string describing the protocol used to communicate.
     */
    String getProtocol();
    /**
     * Returns the session id.
     */
    String getSSLSessionId();
    
    /** Returns the certificate chain provided by the peer. */
    Cert[] getPeerCertificateChain();
}
