/*
 * Holds one process-wide application secret and a JCEKS key store per caller handle, and moves
 * keys from them into KeyDerivation's thread or global key slot. initKeyStore only records a
 * callback handler and options; the first later call that needs the secret derives it through
 * KeyDerivation.buildSecret and then drops them. initApplicationContext creates or loads a
 * handle's store, and startApplicationContext and endApplicationContext set and clear the calling
 * thread's key from it. getKeyPair makes a self-signed RSA certificate and keeps its private key,
 * which unwrapForRecipient and startSymmetricKey need. All state lives in static fields, so every
 * caller shares it.
 */
package com.tibco.security.dyn;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Crypto;
import com.tibco.security.DN;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.ShroudedPK;
import com.tibco.security.dyn.impl.KeyDerivation;
import com.tibco.security.dyn.impl.RawSecretKey;
import com.tibco.security.impl.certs.Base64;
import com.tibco.security.impl.certs.CryptoVendor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.CallbackHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for application key stores and symmetric keys.
 */
public final class LegacySupport {
    public static final long serialVersionUID = -3874183417021312190L;
    private static final Logger LOGGER = LoggerFactory.getLogger(LegacySupport.class);

    /**
     * Pending initializer inputs; they stay set only until ensureAppInitialized turns them into
     * appSecret.
     */
    private static CallbackHandler callbackHandler;
    private static Object[] options;
    /**
     * One store per handle, each holding a single entry named "sk"; a null handle is allowed as a
     * map key and maps to the store holding the app secret itself.
     */
    private static final Map<Object, KeyStore> keyStoreByHandle = new HashMap<Object, KeyStore>();
    /**
     * The cached certificate, its subject and its private key are replaced together by getKeyPair.
     */
    private static X509Certificate selfSignedCert = null;
    private static DN subjectDn = null;
    private static ShroudedPK privateKey = null;
    /**
     * Null means not yet derived; reInitKeyStore resets it so the next use derives it from the new
     * inputs.
     */
    private static EncryptedByteArray appSecret = null;

    protected LegacySupport() {
    }

    public static synchronized void initKeyStore(CallbackHandler initializer, Object... options) {
        // Initializer inputs cannot change while the current thread holds a key.
        if(KeyDerivation.getThreadKey() != null) {
            throw new IllegalStateException("call endAppContext first");
        }
        LOGGER.debug("initializing");
        // Rejected only when there is no handler and no non-null option; for example
        // initKeyStore(null, (Object) null) throws, but initKeyStore(null, "x") is accepted.
        if (initializer == null && isEmptyOptions(options)) {
            throw new IllegalArgumentException(new NullPointerException());
        } else {
            LegacySupport.callbackHandler = initializer;
            LegacySupport.options = options;
        }

    }

    /**
     * True for a null array, an empty array or an array whose elements are all null.
     */
    private static boolean isEmptyOptions(Object[] options) {
        if (options == null) {
            return true;
        }
        for (Object option : options) {
            if (option != null) {
                return false;
            }
        }
        return true;
    }

    public static synchronized void reInitKeyStore(CallbackHandler initializer, Object... options) {
        if(KeyDerivation.getThreadKey() != null) {
            throw new IllegalStateException("call endAppContext first");
        }
        if (initializer == null && isEmptyOptions(options)) {
            throw new IllegalArgumentException(new NullPointerException());
        }
        // Derives the secret from the earlier inputs if that has not happened yet, so it throws
        // "not initialized" when initKeyStore was never called.
        ensureAppInitialized();
        LegacySupport.callbackHandler = initializer;
        LegacySupport.options = options;
        appSecret = null; // lazily recomputed
    }

    /**
     * With null keyMat a new store is built and its serialized bytes are returned for a non-null
     * handle; with keyMat, those bytes are loaded as the handle's store and null is returned.
     */
    public static synchronized byte[] initApplicationContext(Object handle, byte[] keyMat) {
        ensureAppInitialized();
        if (handle == null && keyMat != null) {
            throw new IllegalArgumentException("byte[] for null handle?!");
        }
        try {
            if (keyMat == null) {
                if (keyStoreByHandle.containsKey(handle)) {
                    LOGGER.debug("Overwriting key for " + handle);
                }
                KeyStore ks = KeyStore.getInstance("JCEKS");
                // Loading from null creates an empty store, protected with the app password.
                ks.load(null, getAppPassword());

                // The app secret goes in as a SecretKeySpec, the secret key class JCEKS reads back.
                ks.setEntry("sk", new KeyStore.SecretKeyEntry(
                        handle == null ? new SecretKeySpec(appSecret.getByteArray(), "LS") : generateAesKey()),
                        new KeyStore.PasswordProtection(getAppPassword()));

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ks.store(bos, getAppPassword());
                // Replaces any earlier store for the same handle, which the debug line above
                // reports.
                keyStoreByHandle.put(handle, ks);
                // The null handle's store holds the app secret, so its bytes are never handed out.
                return handle == null ? null : bos.toByteArray();
            } else {
                KeyStore ks = KeyStore.getInstance("JCEKS");
                // The bytes must have been stored under the same app password, or loading or the
                // key check below fails and surfaces as a RuntimeException.
                ks.load(new ByteArrayInputStream(keyMat), getAppPassword());
                // did we parse+decrypt ok?
                if (null == ks.getKey("sk", getAppPassword())) {
                    throw new IllegalArgumentException("Malformed bytestream");
                }
                keyStoreByHandle.put(handle, ks);
                return null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static SecretKey getAppSecretKey() throws AXSecurityException {
        return new RawSecretKey(appSecret.getByteArray());
    }

    /**
     * The store password is built from the app secret bytes, so it throws until
     * ensureAppInitialized has run.
     */
    private static char[] getAppPassword() throws AXSecurityException {
        if (appSecret != null) {
            return CryptoVendor.b2c(appSecret.getByteArray());
        }
        throw new IllegalStateException("app not inited!");
    }

    private static void ensureAppInitialized() {
        if (appSecret == null) {
            if (callbackHandler == null && options == null) {
                throw new IllegalStateException("not initialized");
            }
            // Derived once; clearing the inputs afterwards means later calls reuse appSecret until
            // reInitKeyStore resets it.
            appSecret = KeyDerivation.buildSecret(callbackHandler, options, true);
            options = null;
            callbackHandler = null;
        }
    }

    private static SecretKey generateAesKey() throws AXSecurityException {
        try {
            // Each non-null handle gets its own fresh AES key.
            return new SecretKeySpec(Crypto.generateKey(0), "AES");
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    public static synchronized void startApplicationContext(Object handle) {
        ensureAppInitialized();
        // The null handle sets the app secret as the thread key without the already-started check
        // used for other handles, so it overwrites any current thread key.
        if (null == handle) {
            try {
                KeyDerivation.setThreadKey(getAppSecretKey());
            } catch (AXSecurityException e) {
                throw new RuntimeException(e);
            }
        } else {
            KeyStore ks = keyStoreByHandle.get(handle);
            if (ks == null) {
                throw new IllegalStateException("app not init-ed");
            }
            if (KeyDerivation.getThreadKey() != null) {
                throw new IllegalStateException("app already started");
            }
            try {
                KeyDerivation.setThreadKey((SecretKey) ks.getKey("sk", getAppPassword()));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * A null handle always clears the thread key; a non-null handle must be known and started
     * first.
     */
    public static void endApplicationContext(Object handle) {
        if (handle != null) {
            if (!keyStoreByHandle.containsKey(handle)) {
                throw new IllegalStateException("App not inited");
            }

            if (KeyDerivation.getThreadKey() == null) {
                throw new IllegalStateException("App not started");
            }
        }
        KeyDerivation.setThreadKey(null);
    }

    public static byte[] encryptForRecipient(Object appHandle, X509Certificate recipientCert) {
        // The handle's "sk" key is encrypted with the recipient certificate's public key; only the
        // holder of the matching private key can recover it, as unwrapForRecipient does.
        if (!keyStoreByHandle.containsKey(appHandle)) {
            throw new IllegalArgumentException("Unknown handle value " + appHandle);
        }
        try {
            SecretKey secretKey = (SecretKey) keyStoreByHandle.get(appHandle).getKey("sk", getAppPassword());
            Cipher rCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rCipher.init(Cipher.ENCRYPT_MODE, recipientCert);
            return rCipher.doFinal(secretKey.getEncoded());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized X509Certificate getKeyPair(DN subjectDn) {
        // The cached certificate is reused only for the same subject; any other DN generates a new
        // pair and replaces the private key, so keys wrapped for the old certificate no longer
        // unwrap.
        if (null != selfSignedCert && subjectDn.equals(LegacySupport.subjectDn)) {
            return selfSignedCert;
        }
        // password protecting the generated private key
        char[] password = {'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r'};
        // The certificate is valid from now for one calendar year.
        Calendar c = Calendar.getInstance();
        Date validityStart = c.getTime();
        c.add(Calendar.YEAR, 1);
        Date validityEnd = c.getTime();
        Random r = new Random();
        byte b[] = new byte[16];

        // Sixteen random bytes form the certificate serial number.
        r.nextBytes(b);
        try {
            CSR csr = CSR.getInstance();
            // A 2048-bit RSA pair; the private key is kept shrouded under the password above.
            selfSignedCert = csr.generateSelfSignedCert(password, 2048, "RSA",
                    subjectDn,
                    validityStart, validityEnd, new BigInteger(b)).getCertificate();
            privateKey = csr.getPrivateKey();
            LegacySupport.subjectDn = subjectDn;
            return selfSignedCert;
        } catch (AXSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized String startSymmetricKey(byte[] symmKey) {
        // Only one global key may be active; endSymmetricKey must clear it before another start.
        if (KeyDerivation.getGlobalKey() != null) {
            throw new IllegalStateException("already started");
        }
        try {
            // symmKey must have been wrapped for the certificate from getKeyPair.
            byte[] aesKeyMaterial = unwrapForRecipient(symmKey);
            SecretKey secretKey = new SecretKeySpec(aesKeyMaterial, "AES");
            KeyDerivation.setGlobalKey(secretKey);

            // The "#!#" prefix and Base64 form match what DecryptorFactory.newDecryptor(String)
            // strips and decodes.
            return "#!#" + Base64.encode(KeyDerivation.protectBytes(secretKey.getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts key bytes encrypted for the certificate of getKeyPair with its private key.
     */
    static synchronized byte[] unwrapForRecipient(byte[] wrapped) {
        // getKeyPair must run first, and its current certificate must be the one the bytes were
        // wrapped for.
        if (privateKey == null) {
            throw new IllegalStateException("call getKeyPair first");
        }
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            char[] password = {'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r'};
            // The password must match the one getKeyPair used to shroud the key.
            c.init(Cipher.DECRYPT_MODE, privateKey.getPrivateKey(password).getPrivateKey());
            return c.doFinal(wrapped);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void endSymmetricKey() {
        // Ending without a start is rejected rather than ignored.
        if (KeyDerivation.getGlobalKey() == null) {
            throw new IllegalStateException("symmKey not started yet");
        }
        KeyDerivation.setGlobalKey(null);
    }
}
