/*
 * Exposes a java.security.KeyStore as a signing and encryption identity. init caches the key
 * material from extractKeyMaterial together with the password and the store. The chain and key
 * getters fill any still-null cache on demand: they pick an alias with findAliasForUsage and read
 * it from the store. A null keyStore marks an uninitialized identity; alias, chain and certificate
 * lookups pass straight through to the store, and writeKeyData exports the signing key and chain
 * as a new PKCS#12 stream.
 */
package com.tibco.security.impl.certs;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public abstract class KeyStoreIdentity extends BaseIdentity {
	
    /**
     * Usage codes compared in findAliasForUsage; the getters pass SIGNING_USAGE (0) or
     * ENCRYPTION_USAGE (1).
     */
    protected static int SIGNING_USAGE = 0, ENCRYPTION_USAGE =1;

	
	protected Cert []signingCertChain = null;
	protected Cert []encryptionCertChain = null;
	protected PK signingKey = null;
	protected PK encryptionKey = null;
	protected char[] password;
	/**
	 * Null until init runs; the getters below check it first to tell whether the identity is
	 * initialized.
	 */
	public KeyStore keyStore = null;
    
	
	public void init(java.security.KeyStore ks, char[] password) throws AXSecurityException {
        // Passes a null preferred key name to the three-argument init.
        init(ks, password, null);
    }
    
	/**
	 * The password is kept for the lazily read keys and the export. When extractKeyMaterial
	 * returns null, the cached chains and keys keep their previous values. The keystore is
	 * assigned last.
	 */
	public void init(java.security.KeyStore ks, char[] password, String preferredKeyName) throws AXSecurityException {
    	this.password = password;
    	BaseIdentity.KeyMaterial kmaterial = extractKeyMaterial(ks, password, preferredKeyName);
    	if (kmaterial!=null){
    		signingCertChain = kmaterial.signingCerts;
    		signingKey = kmaterial.signingKey;
    		encryptionCertChain = kmaterial.encryptionCerts;
    		encryptionKey = kmaterial.encryptionKey;    		
    	}
    	
    	this.keyStore = ks;

    }
    
    public Cert[] getEncryptionCertChain() throws AXSecurityException {
    	// Unlike the signing getters, this one throws on an uninitialized identity rather than
    	// returning an empty result.
    	if (this.keyStore == null) {
            throw new AXSecurityException("Identity is not initialized yet");
        }
    	if (encryptionCertChain  == null) {
    		
    		// Reached only when init left the chain null; the first key entry with a currently
    		// valid leaf that isEncryptionCert accepts is used, and the result is cached for later
    		// calls.
    		String keyName = findAliasForUsage(ENCRYPTION_USAGE);
    		
    		try{
	    		java.security.cert.Certificate[] certs =this.keyStore.getCertificateChain(keyName);
	    		encryptionCertChain = new Cert[certs.length];
	    		for (int i=0;i<certs.length;i++) {
	    			encryptionCertChain[i] = CertFactory.createCert((X509Certificate) certs[i]);
	    		}
	            // The converted chain goes through CertUtils.sortCerts before caching, and
	            // getEncryptionCertificate returns whatever that method places at index 0.
	            encryptionCertChain = CertUtils.sortCerts(encryptionCertChain);  
	    		
    		}catch(KeyStoreException e){
    			throw new AXSecurityException(e);
    		}
    		
    	}
        return encryptionCertChain ;
    }

    public Cert[] getSigningCertChain() throws AXSecurityException {
    	if (this.keyStore == null) {
    		// Returns an empty array instead of throwing, so callers must check the length.
    		log.debug("Deprecated API Usage: using unintialized Identity?!");
    		return new Cert[0];
    	}
    	if (signingCertChain  == null) {
    		
    		// Same lookup as for the encryption chain, but matched with isSigningCert.
    		String keyName = findAliasForUsage(SIGNING_USAGE);
    		
    		try{
	    		java.security.cert.Certificate[] certs =this.keyStore.getCertificateChain(keyName);
	    		signingCertChain = new Cert[certs.length];
	    		for (int i=0;i<certs.length;i++) {
	    			signingCertChain[i] = CertFactory.createCert((X509Certificate) certs[i]);
	    		}
	    		signingCertChain = CertUtils.sortCerts(signingCertChain);
    		}catch(KeyStoreException e){
    			throw new AXSecurityException(e);
    		}
    		
    	}
        return signingCertChain ;
    }

    public java.security.KeyStore getKeyStore() {
        return this.keyStore;
    }

    public PK getEncryptionKey() throws AXSecurityException {
    	if (this.keyStore == null) {
    		log.debug("Deprecated API Usage: using unintialized Identity?!");
    		return null;
    	}
    	if (encryptionKey  == null) {
    		String keyName = findAliasForUsage(ENCRYPTION_USAGE);
    		// The key is read with the password field, which init sets.
    		try {
    			// A getKey failure, such as an unrecoverable key, or an entry that is not a
    			// PrivateKey, is wrapped as AXSecurityException.
    			encryptionKey  = PKFactory.createPK((java.security.PrivateKey) this.keyStore.getKey(keyName, password));
            } catch (Exception e) {
            	throw new AXSecurityException(e);
            }
        }
    	return encryptionKey;
    }

    public PK getSigningKey() throws AXSecurityException {
    	if (this.keyStore == null) {
    		log.debug("Deprecated API Usage: using unintialized Identity?!");
    		return null;
    	}
    	if (signingKey  == null) {
    		String keyName = findAliasForUsage(SIGNING_USAGE);
    		try {
    			// The signing key may come from a different alias than the encryption key, since
    			// each lookup runs findAliasForUsage on its own.
    			signingKey  = PKFactory.createPK((java.security.PrivateKey) this.keyStore.getKey(keyName, password));
            } catch (Exception e) {
            	throw new AXSecurityException(e);                }
        }
    	return signingKey;
    }


    	public Cert getSigningCertificate() throws AXSecurityException{
    		// Reads only the cached chain and never loads it lazily; if init left the signing
    		// chain null, this throws until getSigningCertChain has filled it.
    		if (signingCertChain == null) {
    			                throw new AXSecurityException("no certificate suitable for signing is available");
    			            }
    			            return signingCertChain[0];
    			
    	}

    	public Cert getEncryptionCertificate() throws AXSecurityException{
    		// Likewise for encryption: when init found no encryption chain, call
    		// getEncryptionCertChain first.
    		if (encryptionCertChain == null) {
    			                throw new AXSecurityException("no certificate suitable for encryption is available");
    			            }
    			            return encryptionCertChain[0];
    			
    	}
    	
    	
    	
    	protected String findAliasForUsage(int usage) throws AXSecurityException{
    		try {
    			// Aliases are tried in the order the store enumerates them and the first match
    			// wins, so with several suitable entries the store's order decides.
    			Enumeration<String> aliases = this.keyStore.aliases();
    			while (aliases.hasMoreElements()) {
    				String alias = aliases.nextElement();
    				// Certificate-only entries are skipped because they have no private key to
    				// pair with the chain.
    				if (!keyStore.isKeyEntry(alias)) continue;
    					
    				java.security.cert.Certificate[] certs = keyStore.getCertificateChain(alias);
    				if (certs == null || certs.length<=0) continue;
    				
    				// The leaf is cast to X509Certificate; a non-X.509 entry raises
    				// ClassCastException, which the outer catch wraps.
    				X509Certificate xcert = (X509Certificate) certs[0];
    				// An expired or not-yet-valid leaf is skipped, and the search moves on to the
    				// next alias.
    				try {
    					xcert.checkValidity();//check validity
    				} catch (CertificateException e) {
    					continue;
    				}
					
    				if (usage == SIGNING_USAGE && isSigningCert(CertFactory.createCert(xcert))) return alias;
					
					if (usage == ENCRYPTION_USAGE && isEncryptionCert(CertFactory.createCert(xcert))) return alias;															
    			}
    		
    		}catch (Exception e) {
    			// Wraps KeyStoreException and any runtime failure from the usage checks; the final
    			// "no suitable" exception is thrown outside this try.
    			throw new AXSecurityException(e);
    		}
    		// Reached when the keystore has no currently valid key entry that matches the usage.
    		throw new AXSecurityException("no suitable key or cert chain");

    	}


    /**
     * Writes a new PKCS#12 store that holds the identity's signing key and chain under the
     * export password. The identity's own keystore is left as it is.
     */
    @Override
    @Deprecated
    protected void writeKeyData(OutputStream os, char[] password) 
				throws IOException, AXSecurityException {
    	try {
			X509Certificate[] certs = CertUtils.convertCertificateList(getSigningCertChain());
			// Example: with a three-certificate chain, the new store gets one key entry under the
			// alias "identity", holding the signing key and those three certificates.
			KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
			// load(null, null) creates an empty store; without it, setKeyEntry fails because the
			// store is not initialized.
			pkcs12.load(null, null);
			// The export password parameter, not the identity's password field, protects both the
			// key entry and the store's integrity.
			pkcs12.setKeyEntry("identity", getSigningKey().getPrivateKey(), password, certs);
			pkcs12.store(os, password);
		} catch (CertificateException e) {
			throw new AXSecurityException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new AXSecurityException(e);
		} catch(KeyStoreException e) {
			throw new AXSecurityException(e);
		}
    }

    /**
     * Returns the same array init received, so changing it changes the password the lazy key
     * getters use.
     */
    public char[] getPassword() {
        return password;
    }

    public void dispose() {
    }
    
    /**
     * Both SSL accessors return the whole keystore.
     */
    public Object getSSLIdentity() {
        return keyStore;
    }

    public Object getSSLSigningIdentity() {
        return keyStore;
    }
    
    /**
     * These three lookups require init and wrap KeyStoreException with a fixed message.
     */
    public Enumeration<String> getAliases() throws AXSecurityException {
    	if (this.keyStore == null)
    		throw new AXSecurityException("Null Key Store found!");
    	try {
    		return this.keyStore.aliases();
    	} catch (KeyStoreException e) {
    		throw new AXSecurityException("Java Keystore Exception", e);
    	}
    }
    
    public java.security.cert.Certificate[] getCertChain(String alias) throws AXSecurityException {
    	if (this.keyStore == null)
    		throw new AXSecurityException("Null Key Store found!");
    	try {
    		// The store returns null for an unknown alias or for an alias with no chain, and that
    		// null is passed through.
    		return this.keyStore.getCertificateChain(alias);
    	} catch (KeyStoreException e) {
    		throw new AXSecurityException("Java Keystore Exception", e);
    	}
    }

    public java.security.cert.Certificate getCertificate(String alias) throws AXSecurityException {
    	if (this.keyStore == null)
    		throw new AXSecurityException("Null Key Store found!");
    	try {
    		return this.keyStore.getCertificate(alias);
    	} catch (KeyStoreException e) {
    		throw new AXSecurityException("Java Keystore Exception", e);
    	}
    }
}
