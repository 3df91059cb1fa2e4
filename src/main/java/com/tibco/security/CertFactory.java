package com.tibco.security;

import com.tibco.security.impl.certs.SecurityConfig;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * Creates <code>Cert</code> objects of the security vendor.
 */
public final class CertFactory
{
    /**
     * @param strm stream holding one certificate
     * @return the certificate
     * @throws IOException on a read error
     * @throws AXSecurityException if the data is no certificate
     */
    public static Cert createCert(InputStream strm) throws IOException, AXSecurityException
    {
        // Allocation and init are paired, so a returned Cert is always initialized; an init
        // failure propagates and the allocated object is dropped.
        Cert cert = SecurityConfig.getInstance().allocateCert();
        // The stream is read but not closed here.
        cert.init(strm);
        return cert;
    }

    /**
     * @param x509 the certificate to wrap
     * @return the certificate
     * @throws AXSecurityException security exception
     */
    public static Cert createCert(X509Certificate x509) throws AXSecurityException
    {
        Cert cert = SecurityConfig.getInstance().allocateCert();
        cert.init(x509);
        return cert;
    }

    /**
     * @param obj a certificate object of a type the vendor supports
     * @return the certificate
     * @throws AXSecurityException if the type is not supported
     */
    public static Cert createCert(Object obj) throws AXSecurityException
    {
        // Overloads are picked at compile time, so init(Object) runs here even when obj is an
        // X509Certificate or a stream.
        Cert cert = SecurityConfig.getInstance().allocateCert();
        cert.init(obj);
        return cert;
    }
}
