/*
 * Adapts the library's own host name verifier to the JSSE `HostnameVerifier` interface for an
 * HTTPS connection. It converts the session's peer certificates and treats any exception from the
 * verifier as a mismatch; with no verifier it falls back to the JDK default check.
 */
package com.tibco.security.ssl.trust;

import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.ssl.HostNameVerifier;

import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HostNameVerifierAdapter implements HostnameVerifier {
	
	HostNameVerifier verifier = null; 
	HttpsURLConnection connection = null; 
	
	public HostNameVerifierAdapter(HostNameVerifier verifier, HttpsURLConnection connection){
		this.verifier = verifier;
		this.connection = connection;
	}	
	

	/**
	 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	@Override
	public boolean verify(String host, SSLSession sess) {
		// A connection is required; without one, every host is rejected.
		if(connection == null)
			return false;

		if (verifier != null) {
			try {
				Certificate[] certs = sess.getPeerCertificates();
				Cert[] tibcoCerts = new Cert[certs.length];
				for (int idx = 0; idx < certs.length; idx++)
					tibcoCerts[idx] = CertFactory.createCert(certs[idx]);
				// Success is signalled only by returning normally, and the verifier's own result
				// is not read. Any exception, including a failure to get or convert the
				// certificates, rejects the host.
				verifier.verify(tibcoCerts, null, host);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sess);
	}
}
