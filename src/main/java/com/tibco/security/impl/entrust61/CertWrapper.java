package com.tibco.security.impl.entrust61;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.Date;

/**
 * An IAIK certificate whose validity dates are not checked, for
 * {@link Entrust61ChainVerifier#setIgnoreValidity(boolean)}.
 */
class CertWrapper extends X509Certificate {
    private static final long serialVersionUID = 1L;

    CertWrapper(X509Certificate cert) throws CertificateException {
        super(cert.getEncoded());
    }

    /**
     * Both overrides skip the date check, so expired or not-yet-valid certificates pass.
     */
    public void checkValidity() {
    }

    public void checkValidity(Date date) {
    }
}
