// Stand-in for IAIK's iaik.pkcs.NetscapeCertList, written from its caller
// (impl/entrust61/TrustedCertsImpl): a list of certificates read from and written as a Netscape
// certificate sequence (ContentInfo of type 2.16.840.1.113730.2.5 holding [0] SEQUENCE OF
// Certificate), encoded by BouncyCastle FIPS.
package iaik.pkcs;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class NetscapeCertList {
    private static final ASN1ObjectIdentifier CERT_SEQUENCE = new ASN1ObjectIdentifier("2.16.840.1.113730.2.5");
    private X509Certificate[] certs;

    public NetscapeCertList() {}

    public NetscapeCertList(InputStream in) throws IOException, PKCSParsingException {
        try {
            ASN1Sequence info = ASN1Sequence.getInstance(new ASN1InputStream(in).readObject());
            if (!CERT_SEQUENCE.equals(info.getObjectAt(0)))
                throw new PKCSParsingException("no Netscape certificate sequence: " + info.getObjectAt(0), null);
            ASN1Sequence list = ASN1Sequence.getInstance((ASN1TaggedObject) info.getObjectAt(1), true);
            certs = new X509Certificate[list.size()];
            for (int i = 0; i < certs.length; i++)
                certs[i] = new X509Certificate(list.getObjectAt(i).toASN1Primitive().getEncoded());
        } catch (RuntimeException | CertificateException e) {
            throw new PKCSParsingException("no Netscape certificate sequence: " + e, e);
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
        ASN1EncodableVector list = new ASN1EncodableVector();
        try {
            for (X509Certificate c : certs)
                list.add(ASN1Sequence.getInstance(c.getEncoded()));
        } catch (CertificateException e) {
            throw new IOException(e);
        }
        out.write(new DERSequence(new ASN1Encodable[] { CERT_SEQUENCE, new DERTaggedObject(true, 0, new DERSequence(list)) }).getEncoded());
    }
}
