// Stand-in for IAIK's iaik.x509.SimpleChainVerifier, written from its caller
// (impl/entrust61/SimpleChainVerifierWithOverride): checks that each certificate of a chain (own
// certificate first, self-signed root last) is issued and signed by the next, that every issuer is
// a CA and that no critical extension is left unhandled.
package iaik.x509;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class SimpleChainVerifier implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Key usage and basic constraints, which this verifier handles. */
    private static final List<String> HANDLED = Arrays.asList("2.5.29.15", "2.5.29.19");

    /**
     * @return true when the chain verifies
     * @throws CertificateException naming the first certificate that does not
     */
    public boolean verifyChain(X509Certificate[] certChain) throws CertificateException {
        for (int i = 0; i < certChain.length; i++) {
            X509Certificate issuer = certChain[Math.min(i + 1, certChain.length - 1)];
            if (!certChain[i].getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
                throw new CertificateException("certificate " + i + " is not issued by the next one");
            if (i > 0 && certChain[i].getBasicConstraints() < 0)
                throw new CertificateException("certificate " + i + " is no CA certificate");
            certChain[i].checkValidity();
            try {
                certChain[i].verify(issuer.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertificateException("the signature of certificate " + i + " does not verify", e);
            }
            checkExtensions(certChain, i);
        }
        return true;
    }

    protected void checkExtensions(X509Certificate[] certChain, int index) throws CertificateException {
        Set<String> critical = certChain[index].getCriticalExtensionOIDs();
        if (critical != null)
            for (String oid : critical)
                if (!HANDLED.contains(oid))
                    throw new CertificateException("Unhandled CRITICAL extension: " + oid);
    }
}
