package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ocsp.OCSPProvider;

import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * Provides a more flexible verification process.
 * 
 * A single self-signed peer certificate is checked for validity and must be present in the
 * trusted certificates itself; any other peer chain is verified by the default verifier.
 */
public class ExtendedCertificateVerifier extends DefaultCertificateVerifier {
	

	/**
	 * Construct an extended certificate verifier which will match hostname and validate certificate chain.
	 * 
	 * @param trustedCerts
	 * @param ocspProvider
	 * @throws AXSecurityException
	 */
	public ExtendedCertificateVerifier(TrustedCerts trustedCerts, OCSPProvider ocspProvider) 
		throws AXSecurityException {
		this(null, trustedCerts, ocspProvider);
	}

	/**
	 * Construct an extended certificate verifier which will match hostname and validate certificate chain.
	 * 
	 * @param tracePrintStream
	 * @param trustedCerts
	 * @param ocspProvider
	 * @throws AXSecurityException
	 */
	public ExtendedCertificateVerifier(PrintStream tracePrintStream, 
									   TrustedCerts trustedCerts, 
									   OCSPProvider ocspProvider) 
		throws AXSecurityException {
		
		super(tracePrintStream, trustedCerts, ocspProvider);
	}
	
	@Override
	public Cert[] authenticateClient(Cert[] certs) throws AXSecurityException {
		// Only a single certificate whose issuer DN equals its subject DN takes the self-signed
		// path. A single non-self-signed certificate or a longer chain goes to the default
		// validation. A null array throws NullPointerException.
		if (certs.length == 1) {
			if (this.trustedCerts == null || this.trustedCerts.getCertificateList().length == 0) {
				throw new AXSecurityException("client authentication failed: no trusted certificates");
			}	
			
			Cert cert = certs[0];
			// Matching DNs alone decide the path. checkValid then verifies the signature with the
			// certificate's own key.
			if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
				// Self-signed certificate
				checkValid(cert);
				
				// The rejected certificate is written to the trace stream before the exception is
				// thrown.
				if (!isTrusted(cert)) {
					if (this.traceStream != null) {
						this.traceStream.print("Not-trusted certificate: ");
						this.traceStream.print(cert);
					}
					throw new AXSecurityException("client authentication failed: self-signed certificate not in trusted store");
				}
				// Returned unchanged; this path does no chain completion.
				return certs;
			}
		}
		
		return super.authenticateClient(certs);
	}


	@Override
	public Cert[] authenticateServer(Cert[] certs) throws AXSecurityException {
		if (certs.length == 1) {
			if (this.trustedCerts == null || this.trustedCerts.getCertificateList().length == 0) {
				throw new AXSecurityException("server authentication failed: no trusted certificates");
			}	

			Cert cert = certs[0];
			if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
				// Self-signed certificate
				checkValid(cert);
					
				if (!isTrusted(cert)) {
					throw new AXSecurityException("server authentication failed: self-signed certificate not in trusted store");
				}
				
				if (this.hostNameVerifier != null) {
					//throws if unsuccessful
					this.hostNameVerifier.verify(certs, peerCert, expectedHostname);
				}
				return certs;
			}

		}
		
		return super.authenticateServer(certs);
	}
	
	
	/**
	 * Checks the validity period against the current time, then the self-signature, then OCSP when
	 * a provider is set. Any failure is rethrown as AXSecurityException, so this never returns
	 * false.
	 */
	protected boolean checkValid(Cert cert) throws AXSecurityException {
		try{
			cert.getCertificate().checkValidity();
			cert.getCertificate().verify(cert.getCertificate().getPublicKey());
			
			if (ocspProvider != null)
				ocspProvider.doOCSPValidation(null, new Cert[] {cert});
			return true;
		}catch(Exception e){
			throw new AXSecurityException(e);
		}
	}
	
	protected boolean isTrusted(Cert cert) throws AXSecurityException{
		boolean trusted = false;
		X509Certificate certX509 = cert.getCertificate();
		for (Cert trustedCert : trustedCerts.getCertificateList()) {
			// Serial number, subject, issuer and fingerprint must all match one trusted entry.
			// trustedCerts must be non-null, which both callers check first.
			if(certX509.getSerialNumber().equals(trustedCert.getCertificate().getSerialNumber())				
					&& certX509.getSubjectDN().equals(trustedCert.getSubjectDN())
					&& certX509.getIssuerDN().equals(trustedCert.getIssuerDN())
					&& MessageDigest.isEqual(cert.getFingerprint(), trustedCert.getFingerprint())){
				trusted = true;
				break;
			}
		}
		return trusted;
	}
	


}
