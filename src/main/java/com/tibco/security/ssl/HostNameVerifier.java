package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

/**
 * Hostname verifier.
 */

public interface HostNameVerifier {
	
	/**
	 * Perform hostname verification on the supplied certificate chain relative to the supplied host name.
	 */
	public void verify(Cert[] certChain, Cert peerCert, String expectedHostname) throws AXSecurityException;

}
