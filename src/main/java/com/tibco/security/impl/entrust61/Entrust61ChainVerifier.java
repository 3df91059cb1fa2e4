/*
 * Adapts Cert chains to a delegate ChainVerifier, chosen once per instance from the
 * com.tibco.security.UseOldChainVerifier system property. verifyChain first requires the last
 * certificate's subject and issuer DNs to match, then converts each certificate, checks its dates
 * and passes the array to the delegate. A false result or any exception becomes an
 * AXSecurityException.
 */
package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.X509Verifier;

import iaik.x509.X509Certificate;

public class Entrust61ChainVerifier extends X509Verifier {
	final boolean useOldVerifier = Boolean.getBoolean("com.tibco.security.UseOldChainVerifier");
	ChainVerifier verifier;
	
	boolean ignoreValidity = false;
	
	public Entrust61ChainVerifier() {
		verifier = useOldVerifier ? new SimpleChainVerifierWithOverride() 
		                          : new EntrustCertChainVerifier();
	}
	
	public void verifyChain(Cert[] chain) throws AXSecurityException {
		X509Certificate[] entChain = new X509Certificate[ chain.length ];
		
		if(chain.length > 0) {
			if(!chain[chain.length-1].getSubjectDN().equals( chain[chain.length-1].getIssuerDN() ))
				throw new AXSecurityException("certificate chain is incomplete. It does not end with a self-signed certificate.");
		}
		try {
			for(int i=0; i < chain.length; i++) {
				// When ignoreValidity is set, each certificate is wrapped in a CertWrapper before
				// checkValidity runs on it.
				entChain[i] = ignoreValidity ? new CertWrapper((X509Certificate)chain[i].getCertificate())
				                             : (X509Certificate)chain[i].getCertificate();
				entChain[i].checkValidity();
			}
			if (!verifier.verifyChain( entChain ))
				throw new AXSecurityException("certificate chain verification failed");
		}
		catch(Exception e) {
			throw new AXSecurityException(e);
		}
	}
	
	public void setIgnoreValidity(boolean val) {
		ignoreValidity = val;		
	}
	
	public boolean isIgnoreValidity() {
		return ignoreValidity;
	}
}
