package com.tibco.security.dyn;

import com.tibco.security.AXSecurityException;
import com.tibco.security.DN;
import com.tibco.security.EncryptedByteArrayFactory;
import com.tibco.security.dyn.impl.DecryptorFactoryImpl;
import com.tibco.security.dyn.impl.KeyDerivation;
import com.tibco.security.dyn.impl.LocalDecryptor;
import com.tibco.security.impl.certs.Base64;
import com.tibco.security.util.TibcryptUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.CallbackHandler;

/**
 * A factory for {@link Decryptor}s.
 */
public abstract class DecryptorFactory {
    /**
     * Returns a <code>DecryptorFactory</code> created without a callback
     * handler or options.
     */
    public static DecryptorFactory newRandomInstance() {
        // false selects a random key, as EncryptorFactory.newRandomInstance does.
        return new DecryptorFactoryImpl(false);
    }


    /**
     * Returns a <code>DecryptorFactory</code> that is initialized from the
     * given callback handler and options.
     *
     * @param initializer callbacks used to initialize the factory
     * @param options     objects used by <code>initializer</code>
     * @return a <code>DecryptorFactory</code>
     */
    public static DecryptorFactory newInstance(
            CallbackHandler initializer, Object... options) {
        // The options are passed through unchanged for the handler to use during initialisation.
        return new DecryptorFactoryImpl(initializer, options);
    }


    public static DecryptorFactory newLocallyDerived() {
        // true derives the key locally, as EncryptorFactory.newLocallyDerived does.
        return new DecryptorFactoryImpl(true);
    }

    /**
     * Returns a fixed, built-in certificate; the given DN is not used.
     */
    public X509Certificate getPublicKey(DN dn) {
        // The PEM text is parsed again on every call, so each call returns a new certificate
        // object equal to the others.
        String cert =
                "-----BEGIN CERTIFICATE-----\r\n" +
                        "MIIDsTCCA2+gAwIBAgICAfMwCwYHKoZIzjgEAwUAMIGQMQswCQYDVQQGEwJVUzEL\r\n" +
                        "MAkGA1UECBMCQ0ExEjAQBgNVBAcTCVBhbG8gQWx0bzEdMBsGA1UEChMUU3VuIE1p\r\n" +
                        "Y3Jvc3lzdGVtcyBJbmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWdu\r\n" +
                        "aW5nMRwwGgYDVQQDExNKQ0UgQ29kZSBTaWduaW5nIENBMB4XDTA1MDMwODIzMjAw\r\n" +
                        "MFoXDTEwMDMxMjIzMjAwMFowVjEdMBsGA1UEChMUU3VuIE1pY3Jvc3lzdGVtcyBJ\r\n" +
                        "bmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWduaW5nMRAwDgYDVQQD\r\n" +
                        "EwdFbnRydXN0MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s\r\n" +
                        "5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/Jm\r\n" +
                        "YLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy\r\n" +
                        "9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+Gg\r\n" +
                        "hdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj\r\n" +
                        "6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTx\r\n" +
                        "vqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAJdalKPOb9CijMlT\r\n" +
                        "i5Ise8c5s0x/WgDN67wI0lhmYEqNncXllMLWHtxhTD3JSWR0VnJCr0lc/FQLgfPc\r\n" +
                        "HNC+TPjzf1Np6+L2KQ/KXlFT4yZybARprfmr+Jzliz9P0p1z/fsosVssVTOAUxi5\r\n" +
                        "kFPFz6t96vxfIrEw3SyJypZr0qE6o4GPMIGMMBEGCWCGSAGG+EIBAQQEAwIEEDAO\r\n" +
                        "BgNVHQ8BAf8EBAMCBeAwHQYDVR0OBBYEFOO3Tkb9Cm97kNDi4LNkLqdPaJMJMB8G\r\n" +
                        "A1UdIwQYMBaAFGXi9IbJ007wkU5Yomr12HhamsGmMCcGA1UdEQQgMB6BHEJsYWtl\r\n" +
                        "LlN1dGhlcmxhbmRAZW50cnVzdC5jb20wCwYHKoZIzjgEAwUAAy8AMCwCFEHwL69u\r\n" +
                        "JhHnXhZwU55D+o1lxY2oAhRIJ7W39XT3+IPwZUdn+JJGzbz/8A==\r\n" +
                        "-----END CERTIFICATE-----";
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The certificate factory reads the PEM text, header and footer lines included.
            ByteArrayInputStream bis = new ByteArrayInputStream(cert.getBytes());
            return (X509Certificate) cf.generateCertificate(bis);
        } catch (CertificateException e) {
            // Turns the checked exception into an unchecked one so callers need no handler. A
            // parse failure would then come up on every call.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a <code>Decryptor</code> for the key of {@link Encryptor#getKeyForRemote},
     * wrapped for the certificate of {@link LegacySupport#getKeyPair}.
     */
    public Decryptor newDecryptor(byte[] remoteKeyOnLocal) {
        return decryptorFor(LegacySupport.unwrapForRecipient(remoteKeyOnLocal));
    }

    /**
     * Returns a <code>Decryptor</code> for the key of {@link Encryptor#getKeyForLocal}.
     */
    public Decryptor newDecryptor(String selfKeyOnLocal) {
        int pos = selfKeyOnLocal.startsWith("#!#") ? 3 : 0;
        return decryptorFor(KeyDerivation.unprotectBytes(Base64.decode(selfKeyOnLocal.substring(pos))));
    }

    private static Decryptor decryptorFor(byte[] key) {
        try {
            return new LocalDecryptor(EncryptedByteArrayFactory.getInstace(key), (byte) 0);
        } catch (AXSecurityException e) {
            throw new RuntimeException(e);
        } finally {
            TibcryptUtil.wipe(key);
        }
    }

    /**
     * Returns a new <code>Decryptor</code> initialized with the
     * state associated with this factory.
     *
     * @return the new <code>Decryptor</code>
     */
    public abstract Decryptor newDecryptor();
}
