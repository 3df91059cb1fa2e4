package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;

/**
 * Implementation ignores (and does not validate) a peer certificate or certificate chain.
 */
public class NullCertificateVerifier implements CertificateVerifier {

	TrustedCerts trustedCerts;

	/**
	 * Constructs a NullCertificateVerifier with empty trusted certificates; any
	 * certificate chain will be accepted.
	 */
	public NullCertificateVerifier() {
		// If creation fails, the exception is dropped and getTrustedCerts returns null.
		try {
			this.trustedCerts = TrustedCertsFactory.createTrustedCerts(new Cert[0]);
		} catch (AXSecurityException ignore) {
		}
	}
	
	@Override
	public boolean performDefaultAuthentication() {
		return false;
	}
	

    @Override
    public Cert[] authenticateClient(Cert[] certs) throws AXSecurityException {
        // Returns its input as-is, including null or an empty array.
        return certs;
    }
    @Override
    public Cert[] authenticateServer(Cert[] certs) throws AXSecurityException {
        return certs;
    }

	@Override
	public TrustedCerts getTrustedCerts() {
		return this.trustedCerts;
	}
    
	@Override
	public void trace(Cert[] certs) {		
	}

}
