/*
 * Adapts a CertificateVerifier to the JSSE X509TrustManager interface so that an SSLContext can
 * use it. The constructor takes the verifier's trusted certificates, keeps them as the accepted
 * issuers, and builds a default JSSE trust manager over an in-memory keystore holding exactly
 * those certificates. Each chain check converts the chain to Cert objects and traces it. If the
 * verifier asks for it, the chain then goes through standard JSSE validation, and finally the
 * verifier's own client or server authentication runs. Verifier failures are logged and surfaced
 * as CertificateException, the only checked exception the JSSE callbacks allow.
 */
package com.tibco.security.ssl.trust;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.impl.j2se.CertImpl;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.NullCertificateVerifier;

import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateVerifierTrustManager implements X509TrustManager {
	CertificateVerifier verifier;
	/**
	 * Built once in the constructor from the trusted certificates and returned as is by
	 * getAcceptedIssuers.
	 */
	X509Certificate acceptedIssuers[];
	/**
	 * Set by loadTrustManagers and used only when the verifier requests default authentication.
	 */
	X509TrustManager trustManager;
	PrintStream logStream;

	public CertificateVerifierTrustManager(CertificateVerifier verifier,
			PrintStream logStream) throws AXSecurityException {
		super();
		// Substituting a NullCertificateVerifier lets every later call on verifier run without
		// null checks.
		if (verifier == null) {
			verifier = new NullCertificateVerifier();
		}
		this.verifier = verifier;
		this.logStream = logStream;
		TrustedCerts certs = verifier.getTrustedCerts();

		// With no trusted certificates, an empty set is used, so acceptedIssuers is empty and the
		// keystore below gets no entries.
		if (certs == null) {
			certs = TrustedCertsFactory.createTrustedCerts(new CertImpl[0]);
		}
		acceptedIssuers = CertUtils.convertCertificateList(certs
				.getCertificateList());
		loadTrustManagers(certs);
	}

	@SuppressWarnings("boxing")
	public void loadTrustManagers(TrustedCerts certs) throws AXSecurityException {
		try {
			TrustManagerFactory tmFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty keystore, which must be done before
			// setCertificateEntry can be called.
			ks.load(null, null); // initialize empty keystore
			Cert[] certList = certs.getCertificateList();
			for (int i = 0; i < certList.length; i++) {
				// The alias is the index followed by the digit 1, so index 0 gives "01", 1 gives
				// "11" and 10 gives "101", one distinct alias per certificate.
				ks.setCertificateEntry(i + "" + 1,
						certList[i].getCertificate());
			}
			tmFactory.init(ks);
			TrustManager[] trustManagers = tmFactory.getTrustManagers();
			for (int i = 0; i < trustManagers.length; i++) {
				// Only the first X509TrustManager from the factory is kept; later ones are
				// ignored.
				if (trustManagers[i] instanceof X509TrustManager) {
					trustManager = (X509TrustManager) trustManagers[i];
					return; // successfully found trust manager
				}
			}
			throw new AXSecurityException("no suitable trust manager is available");
		} catch (Exception e) {
			// Every failure is wrapped here, including the AXSecurityException thrown just above,
			// which ends up nested inside another AXSecurityException.
			throw new AXSecurityException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
	 * java.lang.String)
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		try {
			Cert[] certs = CertUtils.convertCertificateList(chain);
			verifier.trace(certs);
			if (verifier.performDefaultAuthentication()) {
				try {
					trustManager.checkClientTrusted(chain, authType);
				} catch (CertificateException th) {
					//chain seems invalid
					if (logStream != null) {
						logStream.println("JSSE client chain validation failed");
					}
					// A CertificateException is not caught by the outer AXSecurityException
					// handler, so it propagates unchanged and authenticateClient is skipped.
					throw th;
				}
			}
			// This runs whether or not default JSSE validation was performed, so the verifier
			// always has the final say on a chain that reaches it.
			verifier.authenticateClient(certs);
		} catch (AXSecurityException exc) {
			//chain not valid
			if (logStream != null) {
				logStream.print("client chain validation failed: ");
				exc.printStackTrace(logStream);
			}
			// Only the exception text is carried over, not the exception as cause.
			throw new CertificateException(exc.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
	 * java.lang.String)
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		try {
			Cert[] certs = CertUtils.convertCertificateList(chain);
			verifier.trace(certs);
			if (verifier.performDefaultAuthentication()) {
				try {
					trustManager.checkServerTrusted(chain, authType);
				} catch (CertificateException th) {
					if (logStream != null) {
						logStream.println("JSSE server chain validation failed");
					}
					throw th;
				}
			}
			verifier.authenticateServer(certs);
		} catch (AXSecurityException exc) {
			//chain not valid
			if (logStream != null) {
				logStream.print("server chain validation failed: ");
				exc.printStackTrace(logStream);
			}
			throw new CertificateException(exc.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns the internal array itself, so callers share it.
		return acceptedIssuers;
	}

}
