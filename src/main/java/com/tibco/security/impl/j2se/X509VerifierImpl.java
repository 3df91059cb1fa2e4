/*
 * Verifies a certificate chain ordered from the end entity toward the root. Each certificate must
 * be issued and signed by the next one, which must be allowed to act as a CA. The last
 * certificate's issuer DN must equal its own subject DN. setIgnoreValidity turns off the date
 * checks. Every failure, including an empty chain, surfaces as AXSecurityException.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CertUtils;
import com.tibco.security.X509Verifier;

import java.security.cert.X509Certificate;

public class X509VerifierImpl extends X509Verifier {

    private boolean ignoreValidity = false;

    @Override
    public void verifyChain(com.tibco.security.Cert[] chain) throws AXSecurityException {

        try {
            for (int i =0;  i< chain.length-1; i++) {

                X509Certificate cert = chain[i].getCertificate();

                // verify subject cert is valid
                if (! ignoreValidity) {
                    cert.checkValidity();
                }

                // verify that next certificate has keyCertSign KeyUsage, if present
                boolean[] keyUsage = chain[i+1].getCertificate().getKeyUsage();
                // A missing KeyUsage extension gives null and is accepted; when the extension is
                // present, the issuing certificate must have keyCertSign set.
                if (keyUsage != null && !keyUsage[CertUtils.KEY_CERT_SIGN]) {
                    throw new AXSecurityException ("CA or intermediate certificate lacks keyCertSign KeyUsage");
                }

                // verify issuer matches signer
                if (!cert.getIssuerDN().equals(chain[i+1].getSubjectDN())) {
                    throw new AXSecurityException ("invalid chain: issuer DN of certificate at position " + i + " does not match subject DN of following certificate");
                }

                // verify subject cert signature
                cert.verify(chain[i+1].getCertificate().getPublicKey());

                // make sure basic constraints are met
                X509Certificate issuerCert = chain[i+1].getCertificate();
                int basicConstraints = issuerCert.getBasicConstraints();
                // An issuer without basic constraints (-1) is rejected unless it is the last
                // certificate and has version 1.
                if (basicConstraints < 0 && !(i + 1 == chain.length - 1 && issuerCert.getVersion() == 1)) {
                    throw new AXSecurityException ("invalid chain: certificate at position " + (i + 1) + " is not a CA certificate");
                }
                // The limit is checked against i, the number of certificates below the issuer
                // minus one. In [leaf, intermediate, root], an intermediate with limit 0 passes at
                // i = 0, but a root with limit 0 fails at i = 1.
                if (basicConstraints >= 0 && (i > basicConstraints)) {
                    throw new AXSecurityException ("chain violates basic constraints limit");
                }

            }
            // the last certificate must be self-signed and, unless
            // validity is ignored, currently valid
            X509Certificate cert = chain[chain.length-1].getCertificate();

            // last certificate must have issuer DN equal to subject DN
            if (!cert.getIssuerDN().equals(cert.getSubjectDN())) {
                throw new AXSecurityException ("chain does not terminate in a self-signed certificate");
            }

            // verify root cert is valid
            if (!ignoreValidity) {
                cert.checkValidity();
            }

        }
        catch (Exception e) {
            // AXSecurityExceptions thrown above pass through unchanged; others, such as signature
            // or date failures, are wrapped.
            if (e instanceof AXSecurityException) {
                throw (AXSecurityException)e;
            }
            else {
                throw new AXSecurityException (e);
            }
        }

    }

    public void setIgnoreValidity(boolean ignoreValidity) {
    	this.ignoreValidity = ignoreValidity;
    }
    
    public boolean isIgnoreValidity() {
        return ignoreValidity;
    }

}
