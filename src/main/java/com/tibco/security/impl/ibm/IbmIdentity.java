/*
 * Builds a key-store-backed identity on the IBMJCE provider, either by loading a key store from a
 * stream or by wrapping one private key and its certificates in a new in-memory PKCS12KS store.
 * The four-argument stream init loads the store through the three-argument init, then replaces
 * each key's chain with one rebuilt from the caller's sorted certificates. The static block
 * prepares DSA and RSA key factories from the key-management provider.
 */
package com.tibco.security.impl.ibm;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.impl.certs.KeyStoreIdentity;
import com.tibco.security.impl.certs.SecurityConfig;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class IbmIdentity
    extends KeyStoreIdentity
    implements Identity
{
    java.lang.String jceProvider = SecurityConfig.getInstance().getJCEProvider(SecurityConfig.KEY_MANAGEMENT);
    

    public void init(InputStream stream,
            java.lang.String keystoreType,
            char[] pswd,
            Cert[] certChain)
        throws AXSecurityException, IOException
    {
        if (certChain == null)
        {

            throw new AXSecurityException("null cert chain array found.");
        }
        // Sorted once here and reused for both the signing and the encryption chain.
        Cert[] certs = CertUtils.sortCerts(certChain);
        init(stream, keystoreType, pswd);
        if (signingKey!=null && signingCertChain != null)
        {
            try
            {
                // The key's own leaf certificate is kept, and the chain above it comes from the
                // supplied certificates.
                signingCertChain = CertUtils.insertAndVerifyChain(signingCertChain[0], certs);
            }
            catch (Exception ex)
            {
                // The message names the first sorted input certificate and the leaf that belongs
                // to the private key, so a mismatch between the two can be seen.
                throw new AXSecurityException("The signing certificate chain mismatch. "
                        +"The inputted chain for [" + certs[0].getSubjectDN().toString()+"] "
                        +"is not for the private key of [" + signingCertChain[0].getSubjectDN().toString() + "]"
                        +" or cert verification error", ex);
            }
        }

        if (encryptionKey!=null && encryptionCertChain != null)
        {
            try
            {
                encryptionCertChain = CertUtils.insertAndVerifyChain(encryptionCertChain[0], certs);
            }
            catch (Exception ex)
            {
                throw new AXSecurityException("The encryption certificate chain mismatch. "
                        +"The inputted chain for [" + certs[0].getSubjectDN().toString()+"] "
                        +"is not for the private key of [" + encryptionCertChain[0].getSubjectDN().toString() + "]"
                        +" or cert verification error", ex);
            }
        }
        else if (encryptionKey!=null)
            throw new AXSecurityException("The encryption certificate is missing.");
    }

    
    public void init(InputStream in, java.lang.String keyStoreType, char[] password)
        throws AXSecurityException
    {
        try
        {
            // The type name is stored as given, before the PKCS12 alias is mapped.
            this.type = keyStoreType;
            this.password = password;
            if (keyStoreType.equalsIgnoreCase("PKCS12"))
                keyStoreType = "PKCS12KS";
            keyStore = KeyStore.getInstance(keyStoreType, "IBMJCE");
            keyStore.load(in, password);
            init(keyStore, password);
        }
        catch (Exception ex)
        {
            // Every failure, including a wrong password or an unknown store type, is wrapped in
            // one exception type.
            throw new AXSecurityException(ex);
        }
    }

    
    public void init(KeyStore keyStore, char[] passwd)
        throws AXSecurityException
    {
        init(keyStore, passwd, null);
    }

    static KeyFactory dsaKeyFactory       = null;
    static KeyFactory rsaKeyFactory       = null;

    static
    {
        java.lang.String provider = SecurityConfig.getInstance().getJCEProvider(SecurityConfig.KEY_MANAGEMENT);
        try
        {
            dsaKeyFactory = KeyFactory.getInstance("DSA", provider);
            rsaKeyFactory = KeyFactory.getInstance("RSA", provider);
        }
        catch(Exception ex)
        {
            // Thrown during class initialization, so the class cannot be loaded if either factory
            // is unavailable.
            throw new RuntimeException("Error: cannot instantiate key factories");
        }
    }

    
    public void init(PK newPrivKey,
            char[] keyPswd,
            Cert[] certs,
            java.lang.String keyId)
        throws AXSecurityException
    {
        try
        {
            password = keyPswd;
            // The same sorted chain and the same key are used for both signing and encryption.
            signingCertChain = encryptionCertChain = CertUtils.sortCerts(certs);
            encryptionKey = signingKey = newPrivKey;

            keyStore = KeyStore.getInstance("PKCS12KS", "IBMJCE");
            // Loading with a null stream creates an empty store; a KeyStore must be loaded before
            // setKeyEntry accepts entries.
            keyStore.load(null, password);

            X509Certificate[] javaCertChain = null;
            if (certs != null)
                javaCertChain = CertUtils.convertCertificateList(certs);

            // The entry is stored under the fixed alias "key" with the chain in the caller's order
            // rather than the sorted order; a null certs array gives a null chain.
            keyStore.setKeyEntry("key", newPrivKey.getPrivateKey(), keyPswd, javaCertChain);
        }
        catch (Exception ex)
        {
            throw new AXSecurityException(ex);
        }
    }

}
