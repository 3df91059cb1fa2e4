// Stand-in for the Entrust toolkit's com.entrust.toolkit.x509.certstore.CertificateGraph, written
// from its callers (impl/entrust61): the one shared pool of certificates from which CertVerifier
// builds certificate paths.
package com.entrust.toolkit.x509.certstore;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CertificateGraph {
    private static final CertificateGraph GRAPH = new CertificateGraph();
    private final Set<X509Certificate> certs = new LinkedHashSet<X509Certificate>();

    public static CertificateGraph Graph() {
        return GRAPH;
    }

    public synchronized void addCertificate(X509Certificate cert) {
        certs.add(cert);
    }

    public synchronized void clear() {
        certs.clear();
    }

    /** @return a copy of the pool */
    public synchronized List<X509Certificate> getCertificates() {
        return new ArrayList<X509Certificate>(certs);
    }
}
