// Stand-in for the Entrust toolkit's com.entrust.toolkit.exceptions.CertificationException: a certificate chain does not validate (CertVerifier).
package com.entrust.toolkit.exceptions;

public class CertificationException extends Exception {
    private static final long serialVersionUID = 1L;

    public CertificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
