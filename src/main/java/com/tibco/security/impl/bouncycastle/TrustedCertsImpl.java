/*
 * Keeps an ordered array of Cert objects as a trust list, filled from an array, from an X.509
 * certificate stream, or one certificate at a time, and writes the list back out as an encoded
 * certificate path. ensureCertFactory creates a CertificateFactory from the BCFIPS provider lazily
 * and reuses it for parsing and encoding. Each method that replaces the array then calls
 * invalidate from SimpleTrustedCerts, and dispose calls invalidate as well.
 */
package com.tibco.security.impl.bouncycastle;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;
import com.tibco.security.impl.SimpleTrustedCerts;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TrustedCertsImpl extends SimpleTrustedCerts implements TrustedCerts {

    private static final long serialVersionUID = 4538873724920604701L;

    /**
     * Starts empty so that loops and length checks work before any init; later calls replace the
     * array rather than change it in place.
     */
    Cert[] certs = new Cert[0];

    CertificateFactory cf = null;

    @Override
    public void init(Cert[] certs) throws AXSecurityException {
        ensureCertFactory();
        // Stores the caller's own array, so any later change the caller makes to it shows up in
        // this list.
        this.certs = certs;
        invalidate();
    }

    @Override
    public void init(InputStream is, String format) throws IOException, AXSecurityException {
        ensureCertFactory();
        Collection<? extends java.security.cert.Certificate> collection = null;
        try {
            collection = cf.generateCertificates(new BufferedInputStream(is));
        } catch (CertificateException e) {
            throw new AXSecurityException(e);
        }
        // Counts the collection by iterating over it, then sizes the array and wraps each entry in
        // a CertImpl in iteration order; an entry that is not an X509Certificate fails the cast.
        int i = 0;
        for (Object o : collection) {
            i++;
        }
        this.certs = new Cert[i];
        i = 0;
        Iterator<? extends java.security.cert.Certificate> it = collection.iterator();
        while (it.hasNext()) {
            this.certs[i++] = new CertImpl((X509Certificate) it.next());
        }
        invalidate();
    }

    void ensureCertFactory() throws AXSecurityException {
        if (cf == null) {
            try {
                cf = CertificateFactory.getInstance("X.509", "BCFIPS");
            } catch (Exception e) {
                throw new AXSecurityException(e);
            }
        }
    }

    @Override
    public void addCertificate(Cert user) throws AXSecurityException {
        // Copies into an array one element longer and appends the new certificate last; duplicates
        // are not checked, so adding the same certificate twice keeps both.
        Cert[] c = new Cert[this.certs.length + 1];
        for (int i = 0; i < this.certs.length; i++) {
            c[i] = this.certs[i];
        }
        c[this.certs.length] = user;
        this.certs = c;
        invalidate();
    }

    @Override
    public Cert[] getCertificateList() {
        // Returns the internal array itself, not a copy.
        return certs;
    }

    @Override
    public Cert getUserCertificate(String dn) throws AXSecurityException {
        synchronized (certs) {
            for (int i = 0; i < certs.length; i++) {
                Cert c = certs[i];
                try {
                    // The subject DN must match the string exactly. A match that is expired or not
                    // yet valid is skipped and the search goes on, so a later valid certificate
                    // with the same DN can still be returned. Null means no currently valid match.
                    if (c.getSubjectDN().getName().equals(dn)) {
                        c.getCertificate().checkValidity();
                        return c;
                    }
                } catch (CertificateExpiredException e) {
                } catch (CertificateNotYetValidException e) {
                }
            }
            return null;
        }
    }

    @Override
    public void toPKCS7(OutputStream os) throws IOException, AXSecurityException {
        write(os, "PKCS7");
    }

    @Override
    public void write(OutputStream os, String format) throws IOException, AXSecurityException {
        ensureCertFactory();
        try {
            // Certificates keep their array order in the CertPath, and format selects the encoding
            // passed to getEncoded, for example "PKCS7" from toPKCS7.
            List<Certificate> certList = new ArrayList(certs.length);
            for (Cert c : certs) {
                certList.add(c.getCertificate());
            }
            CertPath path = cf.generateCertPath(certList);
            os.write(path.getEncoded(format));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    @Override
    public void dispose() {
        invalidate();
    }
}
