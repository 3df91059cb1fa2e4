/*
 * Checks a certificate chain ordered from the end-entity at index 0 to a self-signed root at the
 * last index. Each adjacent pair is tested for validity dates, the issuer's keyCertSign usage,
 * matching DNs, the signature and CA basic constraints. The root is then checked on its own. Every
 * failure surfaces as an AXSecurityException, and ignoreValidity turns off only the date checks.
 */
package com.tibco.security.impl.bouncycastle;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.X509Verifier;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class X509VerifierImpl extends X509Verifier {

    private boolean ignoreValidity = false;

    @Override
    public void verifyChain(Cert[] chain) throws AXSecurityException {
        try {
            // The loop stops before the last element because each step uses chain[i + 1] as the
            // issuer; a one-element chain skips the loop and gets only the root checks.
            for (int i = 0; i < chain.length - 1; i++) {
                X509Certificate cert = chain[i].getCertificate();
                if (!ignoreValidity) {
                    cert.checkValidity();
                }

                X509Certificate issuer = chain[i + 1].getCertificate();
                boolean[] issuerKU = issuer.getKeyUsage();
                // A certificate with no KeyUsage extension (null) is accepted; only an explicit
                // usage set that lacks keyCertSign is rejected.
                if (issuerKU != null && !issuerKU[CertUtils.KEY_CERT_SIGN]) {
                    throw new AXSecurityException("CA or intermediate certificate lacks "
                            + "keyCertSign KeyUsage");
                }
                if (cert.getIssuerDN().equals(chain[i + 1].getSubjectDN()) == false) {
                    throw new AXSecurityException("invalid chain: issuer DN of certificate "
                            + "at position " + i
                            + " does not match subject DN of following certificate");
                }

                PublicKey key = chain[i + 1].getCertificate().getPublicKey();
                cert.verify(key);
                int basicConstraints = chain[i + 1].getCertificate().getBasicConstraints();
                // getBasicConstraints returns -1 for non-CA certificates. The only exemption is a
                // version 1 root at the last position, since version 1 certificates carry no
                // extensions.
                if (basicConstraints < 0 && !(i + 1 == chain.length - 1 && issuer.getVersion() == 1)) {
                    throw new AXSecurityException("invalid chain: certificate at position " + (i + 1)
                            + " is not a CA certificate");
                }
                // i counts the CA certificates between the end-entity and this issuer. For
                // example, an issuer at position 2 with pathLen 0 gives i = 1 > 0, so the chain
                // fails.
                if ((basicConstraints >= 0) && (i > basicConstraints)) {
                    throw new AXSecurityException("chain violates basic constraints limit");
                }
            }
            X509Certificate root = chain[chain.length - 1].getCertificate();
            if (root.getIssuerDN().equals(root.getSubjectDN()) == false) {
                throw new AXSecurityException("chain does not terminate in a self-signed " + "certificate");
            }
            if (!ignoreValidity) {
                root.checkValidity();
            }
        } catch (Exception e) {
            if (e instanceof AXSecurityException) {
                throw (AXSecurityException) e;
            }
            throw new AXSecurityException(e);
        }

    }

    @Override
    public void setIgnoreValidity(boolean val) {
        this.ignoreValidity = val;
    }

    @Override
    public boolean isIgnoreValidity() {
        return ignoreValidity;
    }

}
