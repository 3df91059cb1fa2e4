/*
 * Immutable record of one SSL connection's negotiated values, set once through the constructor and
 * read back through the SSLInfo getters.
 */
package com.tibco.security.ssl.internal;

import com.tibco.security.Cert;
import com.tibco.security.ssl.SSLInfo;

/**
 * Contains SSL connection information.
 */
public class SSLInfoImpl
    implements SSLInfo
{
    /**
     * SSLConstants code of the suite; getSSLInfo passes 0 when no suite is active or the suite has
     * no mapped code.
     */
    private final int cipherSuite;
    /**
     * The constructor stores this array and the getter returns it as the same reference, so a
     * change made through one caller's array shows in later calls; it is null when the peer gave
     * no chain.
     */
    private final Cert[] peerCertificateChain;
    private final String sslSessionId;
    /**
     * Key length of the active suite, or 0 when none is active.
     */
    private final int cipherStrength;
    private final String cipherName;
    /**
     * Protocol name such as TLSv1, or null when getSSLInfo found no session.
     */
    private final String protocol;

    public SSLInfoImpl(
        int cipherSuite,
        Cert[] peerCertificateChain,
        String sslSessionId,
        int cipherStrength,
        String cipherName,
        String protocol)
    {
        this.cipherSuite = cipherSuite;
        this.peerCertificateChain = peerCertificateChain;
        this.sslSessionId = sslSessionId;
        this.cipherStrength = cipherStrength;
        this.cipherName = cipherName;
        this.protocol = protocol;
    }

    @Override
    public int getCipherSuite()
    {
        return this.cipherSuite;
    }

    @Override
    public Cert[] getPeerCertificateChain()
    {
        return this.peerCertificateChain;
    }

    @Override
    public String getSSLSessionId()
    {
        return this.sslSessionId;
    }

    @Override
    public int getCipherStrength()
    {
        return this.cipherStrength;
    }

    @Override
    public String getCipherName()
    {
        return this.cipherName;
    }

    @Override
    public String getProtocol()
    {
        return this.protocol;
    }

} // SSLInfoImpl
