// Stand-in for the Entrust toolkit's com.entrust.toolkit.x509.CertVerifier, written from its
// callers (impl/entrust61): validates certificates against one trusted root certificate with the
// JDK's PKIX CertPathBuilder and CertPathValidator (no revocation checks), taking intermediate
// certificates from the CertificateGraph.
package com.entrust.toolkit.x509;

import com.entrust.toolkit.exceptions.CertificationException;
import com.entrust.toolkit.x509.certstore.CertificateGraph;

import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CertVerifier {
    private final X509Certificate root;

    /**
     * @param root the trusted root certificate
     * @param store not used (the callers pass null)
     * @param options not used (the callers pass null)
     */
    public CertVerifier(X509Certificate root, Object store, Object options) {
        this.root = root;
    }

    /**
     * Builds and validates a path from cert to the root through certificates of the graph.
     *
     * @return the result of the path builder, never null
     */
    public CertPathBuilderResult validate(X509Certificate cert) throws CertificationException {
        try {
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            PKIXBuilderParameters params = new PKIXBuilderParameters(Collections.singleton(new TrustAnchor(root, null)), target);
            List<X509Certificate> pool = CertificateGraph.Graph().getCertificates();
            pool.add(cert);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool)));
            params.setRevocationEnabled(false);
            return CertPathBuilder.getInstance("PKIX").build(params);
        } catch (GeneralSecurityException e) {
            throw new CertificationException("certificate " + cert.getSubjectX500Principal() + " does not validate: " + e.getMessage(), e);
        }
    }

    /** Validates the chain (own certificate first; the root, if last, is left out of the path). */
    public void validate(X509Certificate[] chain) throws CertificationException {
        List<X509Certificate> path = new ArrayList<X509Certificate>(Arrays.asList(chain));
        if (!path.isEmpty() && path.get(path.size() - 1).equals(root))
            path.remove(path.size() - 1);
        try {
            PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
            params.setRevocationEnabled(false);
            java.security.cert.CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(path), params);
        } catch (GeneralSecurityException e) {
            throw new CertificationException("the chain does not validate: " + e.getMessage(), e);
        }
    }
}
