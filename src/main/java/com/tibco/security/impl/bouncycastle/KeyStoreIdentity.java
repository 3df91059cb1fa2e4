package com.tibco.security.impl.bouncycastle;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.CryptoVendorImpl_bcfips;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Implementation of Identity backed by a BCFIPS key store.
 *
 */
public class KeyStoreIdentity extends com.tibco.security.impl.certs.KeyStoreIdentity implements Identity 
{
     /**
      * Read once at class load from the configured first JCE provider.
      */
     static String jceProvider=SecurityConfig.getInstance().getJCEProvider(SecurityConfig.KEY_MANAGEMENT);
     
      // Instantiates the BCFIPS crypto vendor
    private void ensureVendor() throws Exception
    {
        new CryptoVendorImpl_bcfips();
    }
    
	/****************************************************************************************
	 * Create a KeyStoreIdentity from the provided InputStream.
	 * @param inputStream The input stream.
	 * @param keyStoreType The type of keystore to load: PKCS12
	 * or BCFKS.
	 * @param keyStorePW The password for the keystore.
	 */
	@Override
	public void init(InputStream inputStream, String keyStoreType,
			char[] keyStorePW) 
			throws AXSecurityException
	{
        try {
            // The caller's type name and password are kept before normalising, so the stored type
            // keeps its original spelling.
            this.type = keyStoreType;
            this.password = keyStorePW;
            // normalize the key store type name for the provider
            if( keyStoreType.equalsIgnoreCase("PKCS12") )
                keyStoreType="pkcs12";
            else if (keyStoreType.equalsIgnoreCase("BCFKS"))
                keyStoreType="bcfks";
            
            // Any failure, including a bad password or an unsupported type, is reported as a
            // format error with the cause attached.
            keyStore = KeyStore.getInstance(keyStoreType,"BCFIPS");
    		keyStore.load(inputStream, keyStorePW);
    		init(keyStore,keyStorePW);
        } catch (Exception e) {
            throw new AXSecurityException ("BCFIPS only supports PKCS12 or BCFKS keystore formats: " + e, e);
        }
	}

    @Override
    public void init(InputStream inputStream, String keyStoreType, char[] keyStorePW,Cert[] certChain)
    throws AXSecurityException, IOException
{
        // The supplied chain is sorted before the key store is loaded so each key's leaf
        // certificate can be matched against it.
        if (certChain == null) throw new AXSecurityException("null cert chain array found.");
    
        Cert[] sortedCerts = CertUtils.sortCerts(certChain);
        
        init(inputStream, keyStoreType, keyStorePW);
        
        // A chain mismatch for either key aborts the whole init after the key store has already
        // been loaded.
        if (signingKey != null && signingCertChain != null) {
                    try {
                        signingCertChain = CertUtils.insertAndVerifyChain(signingCertChain[0], sortedCerts);
                    } catch (Exception e) {
                        throw new AXSecurityException("The signing certificate chain mismatch. The inputted chain for [" +
                                sortedCerts[0].getSubjectDN().toString() + "] is not for the private key of [" +
                                signingCertChain[0].getSubjectDN().toString() + "] or cert verification error", e);
                    }
                }
        if (encryptionKey != null && encryptionCertChain != null) {
            try {
                encryptionCertChain = CertUtils.insertAndVerifyChain(encryptionCertChain[0], sortedCerts);
            } catch (Exception e) {
                throw new AXSecurityException("The encryption certificate chain mismatch. The inputted chain for [" +
                        sortedCerts[0].getSubjectDN().toString() + "] is not for the private key of [" +
                        encryptionCertChain[0].getSubjectDN().toString() + "] or cert verification error", e);
            }
        } else if (encryptionKey != null) {
            throw new AXSecurityException(
                "The encryption certificate is missing.");
        }
    }

	/**
	 * Create a KeyStoreIdentity from an existing KeyStore.
	 * @param ks Already loaded keystore.
	 * @param ksPassword The password for this keystore.
	 * @throws AXSecurityException
	 */
	@Override
	public void init(KeyStore ks, char[] ksPassword) throws AXSecurityException
	{
        init(ks,ksPassword,null);
	}

    /**
     * Create a KeyStoreIdentity from a private key and its certificate chain.
     * @param privKey The PK to load as the private key in the identity.
     * @param password The password for the key store and the key entry.
     * @param certs The Cert chain.
     * @param alias Not used; the entry is stored under the alias "key".
     * @throws AXSecurityException
     */
    @Override
    public void init(PK privKey, char[] password,Cert[] certs, String alias) throws AXSecurityException
    {
        try {
            this.password = password;
            ensureVendor();
            // A fresh empty PKCS12 store is created in memory; loading with a null stream only
            // initialises it.
            keyStore = KeyStore.getInstance("pkcs12","BCFIPS");
            keyStore.load(null,password);
            // The same key and sorted chain serve both signing and encryption.
            signingCertChain = encryptionCertChain = CertUtils.sortCerts(certs);
            encryptionKey = privKey;
            signingKey = privKey;
            // Load the PK and Cert into the key store
            X509Certificate[] std_certs = null;
            if (certs != null ) {
                std_certs = CertUtils.convertCertificateList(certs);
            }
            // The entry always goes under "key", and the same password protects both the store and
            // the key entry.
            keyStore.setKeyEntry("key", privKey.getPrivateKey(), password, std_certs);
        } catch (Exception e) {
            throw new AXSecurityException ("ERROR loading PK: " + e, e);
        }
    }
}
