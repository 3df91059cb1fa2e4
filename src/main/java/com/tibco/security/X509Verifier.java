package com.tibco.security;

import com.tibco.security.impl.certs.SecurityConfig;

/**
 * Certificate verifier
 */
public abstract class X509Verifier {

	/**
	 * Check whether chain of certificates has valid signatures, chains to trust
	 * anchor and has not expired
	 * 
	 * @param chain
	 *            chain of certificates to verify
	 * @throws AXSecurityException
	 *             if cert chain is invalid
	 */
	public abstract void verifyChain(Cert[] chain) throws AXSecurityException;

	/**
	 * Instantiates the X509Verifier implementation.
	 * 
	 * @throws AXSecurityException
	 *             if unable to create an instance of the X509Verifier.
	 *             implementation
	 * 
	 * @return verifier The X509Verifier implementation.
	 */
	static public X509Verifier getInstance() throws AXSecurityException {
		// The concrete verifier comes from SecurityConfig, so this class never picks an
		// implementation itself; whether callers share one instance, and so share the
		// ignore-validity flag, depends on what SecurityConfig returns.
		return SecurityConfig.getInstance().getX509Verifier();
	}

	/**
	 * Allow or disallow Verification to run when cert expired
	 * 
	 * @param ignoreValidity
	 *            if true then don't verify cert validity
	 */
	public abstract void setIgnoreValidity(boolean ignoreValidity);

	/**
	 * Return flag indicating that the verification should run even if cert
	 * expired
	 * 
	 * @return boolean whether to verify cert validity
	 */
	public abstract boolean isIgnoreValidity();
}
