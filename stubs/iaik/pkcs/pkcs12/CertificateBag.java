// Stand-in for IAIK's iaik.pkcs.pkcs12.CertificateBag, written from its caller
// (impl/entrust61/EntrustIdentity): a PKCS#12 bag holding an X.509 certificate.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag extends SafeBag {
    private final X509Certificate cert;

    public CertificateBag(X509Certificate cert, String friendlyName, byte[] localKeyID) {
        super(friendlyName, localKeyID);
        this.cert = cert;
    }

    public X509Certificate getCertificate() {
        return cert;
    }
}
