// Stand-in for IAIK's iaik.pkcs.PKCS7CertList, written from its caller
// (impl/entrust61/TrustedCertsImpl): a list of certificates read from and written as a PKCS#7
// (degenerate SignedData) structure by the JDK's X.509 CertificateFactory.
package iaik.pkcs;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PKCS7CertList {
    private X509Certificate[] certs;

    public PKCS7CertList() {}

    public PKCS7CertList(InputStream in) throws IOException, PKCSParsingException {
        try {
            List<X509Certificate> list = new ArrayList<X509Certificate>();
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in))
                list.add(new X509Certificate(c.getEncoded()));
            certs = list.toArray(new X509Certificate[0]);
        } catch (CertificateException e) {
            throw new PKCSParsingException("no PKCS#7 certificate list: " + e.getMessage(), e);
        }
    }

    /** @return the certificates, or null when the list holds none */
    public X509Certificate[] getCertificateList() {
        return certs == null || certs.length == 0 ? null : certs;
    }

    public void setCertificateList(X509Certificate[] certs) {
        this.certs = certs;
    }

    public void writeTo(OutputStream out) throws IOException {
        try {
            out.write(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certs)).getEncoded("PKCS7"));
        } catch (CertificateException e) {
            throw new IOException(e);
        }
    }
}
