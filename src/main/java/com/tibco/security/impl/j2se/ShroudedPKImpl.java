/*
 * Keeps a private key as the serialized bytes of a JCEKS keystore holding one entry under the
 * alias "key". loadKeyEntry writes that keystore with the key, one certificate and a password that
 * protects both the key and the store. getPrivateKey loads the bytes with the same password to get
 * the key back. The bytes can also come from a stream through init(InputStream). loadKeyEntry
 * refuses to run once bytes are set, and getPrivateKey refuses to run before they are set.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class ShroudedPKImpl implements com.tibco.security.ShroudedPK
{
    private static final long serialVersionUID = 1L;
    /**
     * The bytes of the shroudedpk.
     */
    private byte[] bytes;

    /**
     * Default constructor. Sets the inner object to null.
     */
    public ShroudedPKImpl()
    {
    }

    public ShroudedPKImpl(final PrivateKeyPK key, final char[] pw, 
            final Certificate cert) throws AXSecurityException
    {
        loadKeyEntry(key, pw, cert);
    }

    public byte[] getBytes() throws AXSecurityException
    {
        // Returns a copy, so callers cannot change the stored keystore bytes.
        return bytes.clone();
    }

    public com.tibco.security.PK getPrivateKey(char[] passwd)
            throws com.tibco.security.AXSecurityException
    {
        if (bytes == null) {
            throw new IllegalStateException("not initialized");
        }

        try {
            // A wrong password fails during load or getKey and surfaces as AXSecurityException.
            final KeyStore ks = KeyStore.getInstance("JCEKS");
            ks.load(new ByteArrayInputStream(bytes), passwd);
            return new PrivateKeyPK((PrivateKey) ks.getKey("key", passwd));
        } catch (Exception exc) {
            throw new AXSecurityException(exc);
        }
    }

    public void init(final InputStream isa) throws IOException,
            AXSecurityException
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final BufferedInputStream bis = new BufferedInputStream(isa);
        int b;
        // Reads to the end of the stream and replaces any bytes already held; unlike loadKeyEntry,
        // it does not check for earlier initialization.
        while((b = bis.read()) != -1)
            bos.write(b);
        bytes = bos.toByteArray();
    }

    /** placeholder certificate stored alongside the key entry */
    private static transient Certificate dummy;
    static {
        try {
            // Parsed once when the class loads, from the embedded base64 text. If parsing fails,
            // the RuntimeException stops class initialization, so the class cannot be used.
            dummy = CertificateFactory.getInstance("X509").generateCertificate(
                    new ByteArrayInputStream(Crypto
                            .base64decode("MIICPDCCAaUCEHC65B0Q2Sk0tjjKewPMur8wDQYJKoZIhvcNAQECBQAwXzELMAkGA1UEBhMCVVMxFzAVBgNV" +
                                    "BAoTDlZlcmlTaWduLCBJbmMuMTcwNQYDVQQLEy5DbGFzcyAzIFB1YmxpYyBQcmltYXJ5IENlcnRpZmlj" +
                                    "YXRpb24gQXV0aG9yaXR5MB4XDTk2MDEyOTAwMDAwMFoXDTI4MDgwMTIzNTk1OVowXzELMAkGA1UEBhMC" +
                                    "VVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMTcwNQYDVQQLEy5DbGFzcyAzIFB1YmxpYyBQcmltYXJ5" +
                                    "IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJXFme8huK" +
                                    "ARS0EN8EQNvjV69qRUCPhAwL0TPZ2RHP7gJYHyX3KqhEBarsAx94f56TuZoAqiN91qyFomNFx3InzPRM" +
                                    "xnVx0jnvT0Lwdd8KkMaOIG+YD/isI19wKTakyYbnsZogy1Olhec9vn2a/iRFM9x2Fe0PonFkTGUugWhF" +
                                    "pwIDAQABMA0GCSqGSIb3DQEBAgUAA4GBALtMEivPLCYATxQT3ab7/AoRhIzzKBxnki98tsX63/Dolbwd" +
                                    "j2wsqFHMc9ikwFPwTtYmwHYBV4GSXiHx0bH/59AhWM1pF+NEHJwZRDmJXNycAA9WjQKZ7aKQRUzkuxCk" +
                                    "PfAyAw7xzvjoyVGM5mKf5p/AfbdynMk2OmufTqj/ZA1k")));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void init(final com.tibco.security.PK pk, final char[] passwd, int fileId) throws AXSecurityException
    {
        // A key entry needs a certificate chain, so this path supplies the shared placeholder
        // certificate as that chain.
        loadKeyEntry(pk, passwd, dummy);
    }

    private void loadKeyEntry(final com.tibco.security.PK pk,
            final char[] passwd, final Certificate cert)
            throws AXSecurityException
    {
        if (bytes != null) {
            throw new IllegalStateException("already initialized?");
        }
        try {
            final KeyStore ks = KeyStore.getInstance("JCEKS");
            // load(null, null) creates an empty keystore; setKeyEntry throws KeyStoreException on
            // a keystore that was never loaded.
            ks.load(null, null);
            ks.setKeyEntry("key", pk.getPrivateKey(), passwd, new Certificate[]{cert});
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The same password protects the key entry and the store's integrity, so getPrivateKey
            // needs only that one password.
            ks.store(bos, passwd);
            bytes = bos.toByteArray();
        } catch (Exception exc) {
            throw new AXSecurityException(exc);
        }
    }

    public void init(Object obj) throws com.tibco.security.AXSecurityException
    {
        // Always throws; the message names the argument's class, or says null.
        throw new com.tibco.security.AXSecurityException("Unsupported object type: " + (obj==null?"null":obj.getClass().getName()));
    }

}
