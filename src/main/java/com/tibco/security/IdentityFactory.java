package com.tibco.security;

import com.tibco.security.impl.certs.SecurityConfig;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Acquires <code>Identity</code> objects that you can use to store and manipulate
 * digital certificates and keys. Includes input stream and initialization methods.
 * 
 */
public final class IdentityFactory
{
    /**
     * PKCS8 keystore type.
     */
    public static final String PKCS8 = "PKCS8";
    /**
     * PKCS12 keystore type.
     */
    public static final String PKCS12 = "PKCS12";
    /**
     * Entrust keystore type.
     */
    public static final String ENTRUST = "Entrust";
    /**
     * JKS keystore type.
     */
    public static final String JKS = "JKS";
    /**
     * JCEKS keystore type.
     */
    public static final String JCEKS = "JCEKS";
    /**
     * BCFKS keystore type.
     */
    public static final String BCFKS = "BCFKS";

    /**
     * The config is fetched when the class initializes, not lazily as in the other factories.
     */
    private static final SecurityConfig factory = SecurityConfig.getInstance();

    /**
     * Gets initialized <code>Identity</code> object from an input stream.
     *
     * @param stream the input stream from which the identity will be read
     * @param type keystore type: could be PKCS8, PKCS12, Entrust, JKS, JCEKS, or BCFKS
     * @param password password required to unlock the keystore
     * @return a handle to the identity object
     * @throws IOException if there is an error reading from the 
     * underlying input stream.
     * @throws AXSecurityException security exception
     * @see Identity
     */
    public static Identity createIdentity(InputStream stream, String type, char[] password) 
	throws IOException, AXSecurityException {
		Identity id = factory.allocateIdentity();
	    id.init(stream, type, password);
	    return id;
	}
    // reads the certificate chain from a second stream
	public static Identity createIdentity(InputStream stream, String type, char[] password, 
			InputStream keyStream) 
	throws IOException, AXSecurityException {
		// The certificates are read from keyStream before the type is checked, so both streams are
		// consumed on either path.
		Cert[] certificates = CertUtils.streamToCerts(keyStream);
		
		// A null or PKCS8 type means stream holds a shrouded key, decrypted with password, and the
		// same password then protects the identity's key.
		if (type == null || PKCS8.equalsIgnoreCase(type))
			return createIdentity(PKFactory.createShroudedPK(stream).getPrivateKey(password), password, certificates, type);
		else
			return createIdentity(stream, type, password, certificates);
	}

	public static Identity createIdentity(InputStream stream, String type, char[] password, Cert[] certChain) 
	throws IOException, AXSecurityException {
		// case the private key is PKCS#8 format
		if (type == null || PKCS8.equalsIgnoreCase(type))
			return createIdentity(PKFactory.createShroudedPK(stream).getPrivateKey(password), password, certChain, type);
		
		// validate certChain object
		if (certChain == null)
		{
			// The exception is wrapped so callers see only AXSecurityException.
			final IllegalArgumentException ex = new IllegalArgumentException("certChain is null");
			throw new AXSecurityException(ex);
		}

		Identity id = factory.allocateIdentity();
	    id.init(stream, type, password, certChain);
	    return id;
	}
	
	public static Identity createIdentity(KeyStore store, char [] password) 
		throws AXSecurityException {
		// This passes a null alias.
		return createIdentity(store, password, null);
	}
	
	public static Identity createIdentity(KeyStore store, char [] password, String alias)
		throws AXSecurityException {
		Identity id = factory.allocateIdentity();
		id.init(store, password, alias);
		return id;
	}

	public static Identity createIdentity(PK privateKey, char[] password, Cert[] certificates,
            String  type) 
		throws AXSecurityException {
		Identity id = factory.allocateIdentity();
		id.init(privateKey, password, certificates, type);
		return id;
	}
	
	/**
	 * Creates an empty identity which could be initialized later.
	 * @return An empty identity
	 * @throws AXSecurityException security exception
	 */
	public static Identity createIdentity() 
		throws AXSecurityException {
		// The identity is returned uninitialized, and one of its init methods must run before use.
		return factory.allocateIdentity();
	}
}
