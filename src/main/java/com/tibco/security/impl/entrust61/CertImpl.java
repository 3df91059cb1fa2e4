package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

/**
 * The Entrust implementation of {@link com.tibco.security.Cert}: the j2se one, holding its
 * certificate as an IAIK X509Certificate, which the other classes of this package cast its
 * contents to.
 */
public class CertImpl extends com.tibco.security.impl.j2se.CertImpl {
    private static final long serialVersionUID = 1L;

    public CertImpl() {
    }

    public CertImpl(X509Certificate cert) {
        super(cert);
    }

    public void init(InputStream strm) throws IOException, AXSecurityException {
        super.init(strm);
        init(getCertificate());
    }

    public void init(java.security.cert.X509Certificate cert) throws AXSecurityException {
        try {
            super.init(cert instanceof X509Certificate ? cert : new X509Certificate(cert.getEncoded()));
        } catch (CertificateException e) {
            throw new AXSecurityException(e);
        }
    }

    public void init(Object obj) throws AXSecurityException {
        super.init(obj);
        init(getCertificate());
    }
}
