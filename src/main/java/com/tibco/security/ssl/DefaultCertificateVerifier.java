package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ocsp.OCSPProvider;
import com.tibco.security.ssl.internal.DebugStreams;

import java.io.PrintStream;

/**
 * Specifies the certificates that the application accepts for a SSL connection,
 * of type CertificateVerifier.
 */
@Deprecated
public class DefaultCertificateVerifier implements CertificateVerifier {

	final PrintStream traceStream;
	
	final TrustedCerts trustedCerts;
	Cert returnedCert;

	/**
	 * These two fields and hostNameVerifier are set together by setHostNameVerifier. While
	 * hostNameVerifier stays null, no hostname or peer check runs.
	 */
	Cert peerCert = null;
	String expectedHostname = null;

	final OCSPProvider ocspProvider;
	HostNameVerifier hostNameVerifier = null;

	/**
	 * Construct a default certificate verifier which will match hostname and validate certificate chain.
	 */
	public DefaultCertificateVerifier(TrustedCerts trustedCerts, OCSPProvider ocspProvider) 
		throws AXSecurityException {
		this(null, trustedCerts, ocspProvider);
	}

	/**
	 * Construct a default certificate verifier which will match hostname and validate certificate chain.
	 */
	public DefaultCertificateVerifier(PrintStream tracePrintStream, TrustedCerts trustedCerts, OCSPProvider ocspProvider) 
		throws AXSecurityException {
		
		// When no stream is given, a debug stream for CertificateVerifier is used, so trace output
		// has a destination either way.
		this.traceStream = tracePrintStream == null ? 
				DebugStreams.createDebugStream(CertificateVerifier.class) : tracePrintStream;
				
		this.trustedCerts = trustedCerts;
		this.ocspProvider = ocspProvider;
	}
	
	
	/**
	 * Set the HostNameVerifier to be used.
	 */
	public void setHostNameVerifier(HostNameVerifier hostNameVerifier, Cert clientCert, String expectedHost) {
		this.hostNameVerifier = hostNameVerifier;
		this.peerCert = clientCert;
		this.expectedHostname = expectedHost;
	}

	/**
	 * Always returns false.
	 */
	@Override
	public boolean performDefaultAuthentication() {
		// False because authenticateClient and authenticateServer do the chain validation
		// themselves.
		return false;
	}
	

	/**
	 * Implements basic client authentication by validating the certificate chain against the trusted certificates
	 * (with OCSP if a provider is set).
	 * 
	 * If an extended verifier is required, this method should be overridden.
	 */
	@Override
	public Cert[] authenticateClient(Cert[] certs) throws AXSecurityException {

		// An absent or empty trust store rejects every chain before validation starts.
		// NullCertificateVerifier accepts anything in the same situation.
		if (this.trustedCerts == null || this.trustedCerts.getCertificateList().length == 0) {
			throw new AXSecurityException("client authentication failed: no trusted certificates");
		}

		// Returns the validated chain from CertChainVerifier, which may differ from the
		// certificates passed in.
		return CertChainVerifier.validateAndCompleteChain(this.traceStream, certs, trustedCerts, null, false, ocspProvider);
	}

	/**
	 * Implements basic server authentication by validating the certificate chain against the trusted certificates
	 * (with OCSP if a provider is set) and hostname verification if a verifier is set.
	 * 
	 * If an extended verifier is required, this method should be overridden.
	 */
	@Override
	public Cert[] authenticateServer(Cert[] certs) throws AXSecurityException {
		
		if (this.trustedCerts == null || this.trustedCerts.getCertificateList().length == 0) {
			throw new AXSecurityException("server authentication failed: no trusted certificates");
		}
		
		// Trust is checked first, so an untrusted chain fails here before any hostname check. The
		// hostname check below still receives the certificates as presented.
		Cert[] chain = CertChainVerifier.validateAndCompleteChain(traceStream, certs, trustedCerts, null, false, this.ocspProvider);

		if (this.hostNameVerifier != null) {
			//throws if unsuccessful
			this.hostNameVerifier.verify(certs, peerCert, expectedHostname);
		}

		return chain;
	}

	@Override
	public TrustedCerts getTrustedCerts() {
		return trustedCerts;
	}

	/** 
	 * No tracing. Override if required.
	 */
	@Override
	public void trace(Cert[] certs) {	
	}
	
	/**
	 * An instance of DefaultHostNameVerifier, or of any subclass of it, counts as not custom.
	 */
	public boolean hasCustomHostnameVerifier() {
		if ((this.hostNameVerifier != null) && (!(this.hostNameVerifier instanceof DefaultHostNameVerifier))) {
			return true;
		}
		
		return false;
	}

}
