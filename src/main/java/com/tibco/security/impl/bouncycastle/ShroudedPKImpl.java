/*
 * Keeps a private key only in encrypted PKCS#8 form, as DER bytes, and decrypts it when asked. The
 * bytes come from one of three routes: encrypting a PK under a password (through the constructor
 * or the three-argument init), reading an encoded blob from a stream, or copying another instance.
 * getPrivateKey uses the matching password-based scheme through the BCFIPS provider to recover a
 * PKImpl. The encrypting route requires the bytes to be unset, so an instance can be encrypted
 * into only once.
 */
package com.tibco.security.impl.bouncycastle;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CertUtils;
import com.tibco.security.PK;
import com.tibco.security.ShroudedPK;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class ShroudedPKImpl implements ShroudedPK {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the encoded EncryptedPrivateKeyInfo. While it is null, getPrivateKey throws
     * IllegalStateException and getBytes throws NullPointerException at the clone call.
     */
    private byte[] bytes;

    public ShroudedPKImpl(PKImpl pk, char[] password) throws AXSecurityException {
        initEncrypted(pk, password);
    }

    public ShroudedPKImpl() {
    }

    @Override
    public byte[] getBytes() throws AXSecurityException {
        // Returns a copy, so callers cannot change the stored encoding.
        return bytes.clone();
    }

    @Override
    public PK getPrivateKey(char[] password) throws AXSecurityException {
        if (bytes != null) {
            try {
                PKCS8EncryptedPrivateKeyInfo encinfo = new PKCS8EncryptedPrivateKeyInfo(bytes);
                InputDecryptorProvider pkcs8Prov = new JcePKCSPBEInputDecryptorProviderBuilder()
                        .setProvider("BCFIPS").build(password);
                JcaPEMKeyConverter jcaPEMKeyConverter = new JcaPEMKeyConverter()
                        .setProvider("BCFIPS");
                // A wrong password or damaged bytes raise an exception during decryption, and the
                // catch below wraps it in AXSecurityException.
                PrivateKey pk = jcaPEMKeyConverter.getPrivateKey(encinfo.decryptPrivateKeyInfo(pkcs8Prov));
                return new PKImpl(pk);
            } catch (Exception e) {
                throw new AXSecurityException(e);
            }
        } else {
            throw new IllegalStateException("not initialized");
        }
    }

    @Override
    public void init(InputStream is) throws IOException, AXSecurityException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        int i;
        while ((i = bis.read()) != -1) {
            baos.write(i);
        }
        bytes = baos.toByteArray();
        // PEM input is converted to DER, and only the first object that pem2der returns is kept;
        // DER input is stored exactly as read.
        if (CertUtils.isPEM(bytes)) {
            bytes = CertUtils.pem2der(new ByteArrayInputStream(bytes), null)[0];
        }
    }

    @Override
    public void init(PK pk, char[] password, int fileId) throws AXSecurityException {
        initEncrypted(pk, password);
    }

    private void initEncrypted(PK pk, char[] passphrase) throws AXSecurityException {
        // The guard also refuses to encrypt over bytes set earlier by init(InputStream) or
        // init(Object).
        if (bytes == null) {
            OutputEncryptor encryptor = null;
            try {
                PKCS8EncryptedPrivateKeyInfoBuilder builder = new JcaPKCS8EncryptedPrivateKeyInfoBuilder(
                        pk.getPrivateKey());
                // The key is encrypted with password-based AES-256 in CBC mode, so the same
                // password must later be passed to getPrivateKey.
                encryptor = new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                        .setProvider("BCFIPS").build(passphrase);
                PKCS8EncryptedPrivateKeyInfo pkcs8Info = builder.build(encryptor);
                this.bytes = pkcs8Info.getEncoded();
            } catch (Exception e) {
                throw new AXSecurityException(e);
            }

        } else {
            throw new IllegalStateException("already initialized?");
        }
    }

    @Override
    public void init(Object contents) throws AXSecurityException {
        if (contents instanceof ShroudedPKImpl) {
            // getBytes already returns a clone, so this stores a second copy that does not share
            // an array with the other instance.
            this.bytes = ((ShroudedPKImpl) contents).getBytes().clone();
        } else {
            throw new AXSecurityException(
                    "Unsupported object type: " + (contents == null ? "null" : contents.getClass().getName()));
        }
    }

}
