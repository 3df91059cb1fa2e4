// Stand-in for the Entrust toolkit's com.entrust.toolkit.x509.testlets.ExtensionTester, written
// from its caller (impl/entrust61/SimpleChainVerifierWithOverride): checks the extensions of a
// chain, here by the JDK's PKIX validation through the CertVerifier, which refuses critical
// extensions it does not know.
package com.entrust.toolkit.x509.testlets;

import com.entrust.toolkit.exceptions.CertificationException;
import com.entrust.toolkit.exceptions.ExtensionException;
import com.entrust.toolkit.x509.CertVerifier;

import iaik.x509.X509Certificate;

public class ExtensionTester {
    private final CertVerifier verifier;

    public ExtensionTester(CertVerifier verifier) {
        this.verifier = verifier;
    }

    public void validate(X509Certificate[] chain) throws ExtensionException {
        try {
            verifier.validate(chain);
        } catch (CertificationException e) {
            throw new ExtensionException(e.getMessage(), e);
        }
    }
}
