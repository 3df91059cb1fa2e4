/*
 * Checks a peer's certificate chain against an expected host name and, optionally, against a
 * previously known peer certificate. It throws AXSecurityException at the first mismatch and
 * returns normally when every applicable check passes. Only certChain[0] is examined, and each
 * check is skipped when its input is null.
 */
package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.util.TibcryptUtil;

import java.security.Principal;

/**
 * Default hostname verifier to match hostname with CN.
 */
public class DefaultHostNameVerifier implements HostNameVerifier {


	/**
	 * Perform hostname verification on the supplied certificate chain relative to the supplied host name.
	 */
	@Override
	public void verify(Cert[] certChain, Cert peerCert, String expectedHostname) throws AXSecurityException {
		
		// A null expected host name skips the CN check entirely. The comparison ignores ASCII case
		// only.
		if (expectedHostname != null) {
			String cn = certChain[0].getRDNFromSubject("CN");
			if (!TibcryptUtil.equalsIgnoreAsciiCase(cn,  expectedHostname)) {
				throw new AXSecurityException("server certificate '" + cn + "' did not match expected hostname '" + expectedHostname + "'");
			}
		}

		if (peerCert == null) {
			return;
		}

        // Both the subject DN and the issuer DN of certChain[0] must equal those of peerCert, so a
        // chain issued by a different CA is rejected even when its subject matches.
        if (!peerCert.getSubjectDN().equals(certChain[0].getSubjectDN())) {
            throw new AXSecurityException("Client certificate DN (" + peerCert.getSubjectDN() +
                    "\" does not match server SSL DN \"" + certChain[0].getSubjectDN() + ")");
        }
        
        Principal issuerDN = peerCert.getIssuerDN();
        Principal trustingPartnerSslCaDN = certChain[0].getIssuerDN();
        if (!issuerDN.equals(trustingPartnerSslCaDN)) {
            throw new AXSecurityException("SSL client certificate CA DN \"" + trustingPartnerSslCaDN +
                    "\" does not match trading partner SSL CA DN \"" + issuerDN + "\"");
        }
	}
}
