package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;

/**
 * Callbacks an SSL handshake uses to decide whether to accept the peer's certificates. Both
 * authenticate methods either return a non-null chain, which may differ from the one passed in
 * (for example, completed up to a trusted root), or reject it by throwing AXSecurityException.
 * trace only observes the certificates and does not decide.
 */
public interface CertificateVerifier {

	/**
	 * Signal whether a default authentication should be performed on the peer certificate before calling an authenticate
	 * method.
	 * 
	 * @return true if the default client authentication should be performed before calling authenticateClient, false otherwise
	 */
	public boolean performDefaultAuthentication();

	/**
	 * The default trusted certificates may be obtained through this method.
	 * 
	 * @return A <code>TrustedCerts</code> object.
	 * @see TrustedCerts
	 */
	public TrustedCerts getTrustedCerts();

	/** 
	 * This method is a notification callback to allow an application to trace the certs presented by
	 * the peer.
	 * 
	 * @param certs
	 */
	public void trace(Cert[] certs);


	/**
	 * Authentication of the certificates of the client during a SSL handshake. 
	 * 
	 * @param certs
	 *            the client certificates
	 * @return the client certificates, optionally re-generated. Please
	 *         note that an application's AuthenticateClient() or
	 *         AuthenticateServer() implementation should never return
	 *         a null.
	 * @throws AXSecurityException
	 */
	public Cert[] authenticateClient(Cert[] certs) throws AXSecurityException;

	/**
	 * Authentication of the certificates of the server during a SSL handshake.
	 * 
	 * @param certs
	 *            the server certificates
	 * @return the server certificates, optionally re-generated. Please
	 *         note that an application's AuthenticateClient() or
	 *         AuthenticateServer() implementation should never return
	 *         a null.
	 * @throws AXSecurityException
	 */

	public Cert[] authenticateServer(Cert[] certs) throws AXSecurityException;

}
