/*
 * Stand-in for the IBM SDK's com.ibm.security.pkcs7.SignedData, as impl/ibm/TrustedCertsImpl uses it:
 * a PKCS#7 SignedData without signers that carries a list of certificates. BouncyCastle FIPS
 * (bcpkix-fips) reads and writes the encoding; the JDK's X.509 certificate factory makes the
 * certificates.
 */
package com.ibm.security.pkcs7;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

public class SignedData extends Content {
    private final CMSSignedData data;
    private final X509Certificate[] certs;

    /**
     * @param certs the certificates to carry
     * @param crls the CRLs to carry, or null
     */
    public SignedData(X509Certificate[] certs, X509CRL[] crls) throws IOException {
        this.certs = certs.clone();
        try {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addCertificates(new JcaCertStore(Arrays.asList(certs)));
            if (crls != null)
                gen.addCRLs(new JcaCRLStore(Arrays.asList(crls)));
            data = gen.generate(new CMSAbsentContent());
        } catch (Exception e) {
            throw new IOException("cannot encode SignedData", e);
        }
    }

    SignedData(CMSSignedData data) throws IOException {
        this.data = data;
        Collection<X509CertificateHolder> holders = data.getCertificates().getMatches(null);
        certs = new X509Certificate[holders.size()];
        JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
        int i = 0;
        try {
            for (X509CertificateHolder h : holders)
                certs[i++] = conv.getCertificate(h);
        } catch (CertificateException e) {
            throw new IOException("bad certificate in SignedData", e);
        }
    }

    /** @return the certificates carried */
    public X509Certificate[] getCertificates() {
        return certs.clone();
    }

    byte[] encode() throws IOException {
        return data.getEncoded();
    }
}
