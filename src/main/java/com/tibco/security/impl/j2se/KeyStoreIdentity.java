/*
 * Builds a signing and encryption identity on a Java KeyStore, filling the inherited key and
 * certificate chain fields. One path loads a keystore from a stream in the named format and passes
 * it to init(KeyStore, char[]). A variant of that path then replaces the loaded chains with ones
 * checked against a chain the caller supplies. Another path builds an in-memory PKCS12 keystore
 * from one key and chain, and uses them for both signing and encryption.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.PK;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.CryptoVendorImpl_j2se;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Identity backed by a Java KeyStore holding the signing and encryption keys
 * together with their certificate chains.
 */
public class KeyStoreIdentity extends com.tibco.security.impl.certs.KeyStoreIdentity 
                              implements com.tibco.security.Identity
{
    /**
     * Read once at class load, from the first configured JCE provider.
     */
    static String jceProvider = SecurityConfig.getInstance().getJCEProvider(SecurityConfig.KEY_MANAGEMENT);

    /**
     * Only the construction of CryptoVendorImpl_j2se matters, since the instance is discarded; it
     * runs before the SunJSSE keystore is requested.
     */
    private void ensureVendorLoaded() throws Exception
    {
        new CryptoVendorImpl_j2se();
    }

    public void init(InputStream fis, String format, char[] pw)
    throws com.tibco.security.AXSecurityException
    {
        try
        {
            // The type is kept exactly as passed. Only the name given to KeyStore.getInstance is
            // lowered, so "PKCS12" in any case becomes "pkcs12".
            this.type = format;
            this.password = pw;
            
            if (format.equalsIgnoreCase("PKCS12"))
            {
            	format = "pkcs12";
            }
            
            keyStore = KeyStore.getInstance(format);
            keyStore.load(fis, pw); 
            
            // Loading and delegation share one catch, so any failure, including a wrong password,
            // arrives as AXSecurityException.
            init(keyStore, pw);
        }
        catch(Exception exc)
        {
            throw new com.tibco.security.AXSecurityException(exc);
        }
    }
    
    public void init(InputStream fis, String format, char[] pw, com.tibco.security.Cert[] certChain)
    throws com.tibco.security.AXSecurityException, IOException
    {
        if (certChain == null)
        	throw new AXSecurityException("null cert chain array found.");
    	
    	// The supplied chain is sorted before the keystore loads, and its first entry names that
    	// chain in error messages.
    	com.tibco.security.Cert[] sortedCertChain = CertUtils.sortCerts(certChain);
    	init(fis, format, pw);
    	// Each loaded chain keeps its own first certificate, which belongs to the private key, and
    	// gets the rest from the supplied chain through insertAndVerifyChain. Any failure there is
    	// reported as a mismatch.
    	if ((signingKey != null) && (signingCertChain != null))
    	{
    	    try
            {
                signingCertChain = CertUtils.insertAndVerifyChain(signingCertChain[0], sortedCertChain);
            }
            catch (Exception e)
            {
                throw new AXSecurityException("The signing certificate chain mismatch. The inputted chain for "
                        + "[" + sortedCertChain[0].getSubjectDN().toString() + "]"
                        + " is not for the private key of "
                        + "[" +  signingCertChain[0].getSubjectDN().toString() + "]"
                        + " or cert verification error", e);
            }
    	}
    	if ((encryptionKey != null) && (encryptionCertChain != null))
        {
            try
            {
                encryptionCertChain = CertUtils.insertAndVerifyChain(encryptionCertChain[0], sortedCertChain);
            }
            catch (Exception e)
            {
                throw new AXSecurityException("The encryption certificate chain mismatch. The inputted chain for "
                        + "[" + sortedCertChain[0].getSubjectDN().toString() + "]"
                        + " is not for the private key of "
                        + "[" +  encryptionCertChain[0].getSubjectDN().toString() + "]"
                        + " or cert verification error", e);
            }
        }
    	else if (encryptionKey != null)
    	{
    		throw new AXSecurityException("The encryption certificate is missing.");
    	}
    }

    public void init(KeyStore ks, char[] pw)
    throws com.tibco.security.AXSecurityException
    {
        init(ks, pw, null);
    }

    public void init(PK key, char[] pw,
                     Cert[] certChain, String sAlias)
    throws com.tibco.security.AXSecurityException
    {
        try
        {
            // always convert to PKCS12 format
            this.password = pw;
            ensureVendorLoaded();
            // This creates a fresh PKCS12 keystore from the SunJSSE provider; load(null, password)
            // is what initializes it before setKeyEntry.
            keyStore = KeyStore.getInstance("PKCS12", "SunJSSE");
            keyStore.load(null, password);

            
        	// Signing and encryption share one key and one sorted chain.
        	signingCertChain = encryptionCertChain = CertUtils.sortCerts(certChain);
            
            encryptionKey = signingKey = key;
            
            X509Certificate[] certArray = null;
            if (certChain != null)
            {
            	certArray = CertUtils.convertCertificateList(certChain);
            }
            // The key is stored under the alias "key", protected by the same password as the
            // keystore.
            keyStore.setKeyEntry("key", key.getPrivateKey(), pw, certArray);

        }
        catch(Exception exc)
        {
            throw new com.tibco.security.AXSecurityException(exc);
        }
    }

}
