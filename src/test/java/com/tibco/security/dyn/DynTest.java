/*
 * Tests encryptors and decryptors keyed from credentials, from the local host or from random keys,
 * how keys are handed on locally or for a certificate holder, destruction, and LegacySupport's
 * application contexts and symmetric key. Encrypted strings start with "#!!" and LegacySupport's
 * handed-on key with "#!#". LegacySupport and KeyDerivation hold thread and global keys, so the
 * tests end what they start.
 */
package com.tibco.security.dyn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.security.DN;
import com.tibco.security.dyn.impl.CredentialsDecryptorFactory;
import com.tibco.security.dyn.impl.KeyDerivation;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import org.junit.Test;

/**
 * Per-application encryptors and LegacySupport.
 */
public class DynTest {

    /**
     * Contains a non-ASCII letter and a space, so the round trip covers both.
     */
    static final String SECRET = "p\u00e4ss w0rd";

    /**
     * The ciphertext must carry the "#!!" prefix and decrypt to exactly the same chars.
     */
    static void roundTrip(Encryptor enc, Decryptor dec) {
        String encrypted = enc.encrypt(SECRET.toCharArray());
        assertTrue(encrypted.startsWith("#!!"));
        assertArrayEquals(SECRET.toCharArray(), dec.decrypt(encrypted));
    }

    static DN dn(String cn) {
        Map<String, String> data = new HashMap<String, String>();
        data.put(DN.CN, cn);
        return new DN(data);
    }

    @Test
    public void sameCredentialsDecrypt() {
        // Credentials are null, "app", 42 and {'k'}; the same values given either way to a
        // decryptor factory must decrypt.
        Encryptor enc = EncryptorFactory.newInstance(null, "app", 42, new char[] { 'k' }).newEncryptor();
        roundTrip(enc, DecryptorFactory.newInstance(null, "app", 42, new char[] { 'k' }).newDecryptor());
        // The Object array holds the same credentials in the same order as the varargs call.
        roundTrip(enc, new CredentialsDecryptorFactory(null, new Object[] { "app", 42, new char[] { 'k' } }).newDecryptor());
        String encrypted = enc.encrypt(SECRET.toCharArray());
        try {
            // Changing only 42 to 43 must make decryption throw.
            DecryptorFactory.newInstance(null, "app", 43, new char[] { 'k' }).newDecryptor().decrypt(encrypted);
            fail("other credentials decrypted");
        } catch (RuntimeException expected) {
        }
        try {
            // Without credentials, newDecryptor throws IllegalArgumentException.
            DecryptorFactory.newInstance(null).newDecryptor();
            fail("no credentials accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void locallyDerivedOnThisHost() {
        // Two separate factories on the same host arrive at the same key.
        roundTrip(EncryptorFactory.newLocallyDerived().newEncryptor(), DecryptorFactory.newLocallyDerived().newDecryptor());
    }

    @Test
    public void locallyDerivedKeyHandedOnLocally() {
        Encryptor enc = EncryptorFactory.newLocallyDerived().newEncryptor();
        // The encryptor's getKeyForLocal output is passed in, so the decryptor uses that key.
        roundTrip(enc, DecryptorFactory.newLocallyDerived().newDecryptor(enc.getKeyForLocal()));
    }

    @Test
    public void randomKeyHandedOnLocallyAndRemotely() throws Exception {
        Encryptor enc = EncryptorFactory.newRandomInstance().newEncryptor();
        DecryptorFactory factory = DecryptorFactory.newRandomInstance();
        String encrypted = enc.encrypt(SECRET.toCharArray());
        try {
            // Without a handed-on key, the random decryptor factory cannot read another instance's
            // output.
            factory.newDecryptor().decrypt(encrypted);
            fail("another random key decrypted");
        } catch (RuntimeException expected) {
        }
        roundTrip(enc, factory.newDecryptor(enc.getKeyForLocal()));
        // LegacySupport supplies a certificate for the DN, and the key wrapped for it by
        // getKeyForRemote must be usable by this factory's decryptor.
        X509Certificate recipient = LegacySupport.getKeyPair(dn("recipient"));
        roundTrip(enc, factory.newDecryptor(enc.getKeyForRemote(recipient)));
        // The returned certificate's subject is the same whatever DN is asked for.
        assertEquals("CN=Entrust,OU=Java Software Code Signing,O=Sun Microsystems Inc",
            factory.getPublicKey(dn("any")).getSubjectX500Principal().getName());
    }

    @Test
    public void destroyedServicesRefuseToWork() throws Exception {
        Encryptor enc = EncryptorFactory.newRandomInstance().newEncryptor();
        Decryptor dec = DecryptorFactory.newRandomInstance().newDecryptor(enc.getKeyForLocal());
        String encrypted = enc.encrypt(SECRET.toCharArray());
        enc.destroy();
        dec.destroy();
        // Once destroyed, both report it and each use throws IllegalStateException.
        assertTrue(enc.isDestroyed() && dec.isDestroyed());
        try {
            enc.encrypt(SECRET.toCharArray());
            fail("destroyed encryptor works");
        } catch (IllegalStateException expected) {
        }
        try {
            dec.decrypt(encrypted);
            fail("destroyed decryptor works");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void legacySupportContextsAndSymmetricKey() throws Exception {
        LegacySupport.initKeyStore(null, "legacy app");
        Object handle = "handle";
        byte[] store = LegacySupport.initApplicationContext(handle, null);
        assertNull(LegacySupport.initApplicationContext("reloaded", store));
        LegacySupport.startApplicationContext(handle);
        // Starting a context sets the thread key, kept here for later comparisons.
        SecretKey appKey = KeyDerivation.getThreadKey();
        try {
            // A second start of an active context, or re-initialising the key store while it runs,
            // throws IllegalStateException.
            LegacySupport.startApplicationContext(handle);
            fail("started twice");
        } catch (IllegalStateException expected) {
        }
        try {
            LegacySupport.initKeyStore(null, "other app");
            fail("re-initialised while started");
        } catch (IllegalStateException expected) {
        }
        LegacySupport.endApplicationContext(handle);
        // Ending the context clears the thread key; a second end throws.
        assertNull(KeyDerivation.getThreadKey());
        LegacySupport.startApplicationContext("reloaded");
        assertArrayEquals(appKey.getEncoded(), KeyDerivation.getThreadKey().getEncoded());
        LegacySupport.endApplicationContext("reloaded");
        try {
            LegacySupport.endApplicationContext("reloaded");
            fail("ended twice");
        } catch (IllegalStateException expected) {
        }

        X509Certificate cert = LegacySupport.getKeyPair(dn("legacy recipient"));
        // The key encrypted for the certificate is started as the global key, and the returned
        // string carries "#!#".
        String sk = LegacySupport.startSymmetricKey(LegacySupport.encryptForRecipient(handle, cert));
        assertTrue(sk.startsWith("#!#"));
        // The global key equals the application key of the context's handle.
        assertArrayEquals(appKey.getEncoded(), KeyDerivation.getGlobalKey().getEncoded());
        try {
            LegacySupport.startSymmetricKey(LegacySupport.encryptForRecipient(handle, cert));
            fail("started twice");
        } catch (IllegalStateException expected) {
        }
        // Ending clears the global key; a second start before that throws.
        LegacySupport.endSymmetricKey();
        assertNull(KeyDerivation.getGlobalKey());

        // the key handed on as com.tibco.security.dyn.sk is read back into the global key
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        // Builds a loader over the test class path whose parent is the platform loader, so
        // KeyDerivation loads anew with fresh statics and must take its global key from the
        // property.
        URL[] path = new URL[entries.length];
        for (int i = 0; i < path.length; i++)
            path[i] = new File(entries[i]).toURI().toURL();
        System.setProperty(Constants.PROPERTY, sk);
        try (URLClassLoader fresh = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            // Called by reflection because this copy of KeyDerivation is a different class from
            // the one compiled into the test.
            Object global = Class.forName(KeyDerivation.class.getName(), true, fresh).getMethod("getGlobalKey").invoke(null);
            assertArrayEquals(appKey.getEncoded(), ((SecretKey) global).getEncoded());
        } finally {
            // Cleared in finally so the property does not reach other tests.
            System.clearProperty(Constants.PROPERTY);
        }
    }

    @Test
    public void legacySupportNullHandleHandsOnTheAppSecret() {
        LegacySupport.initKeyStore(null, "legacy app");
        // With a null handle, no store bytes are returned.
        assertNull(LegacySupport.initApplicationContext(null, null));
        LegacySupport.startApplicationContext(null);
        SecretKey appSecret = KeyDerivation.getThreadKey();
        LegacySupport.endApplicationContext(null);
        X509Certificate cert = LegacySupport.getKeyPair(dn("legacy recipient"));
        // With a null handle, the key handed on is the application secret itself.
        LegacySupport.startSymmetricKey(LegacySupport.encryptForRecipient(null, cert));
        try {
            assertArrayEquals(appSecret.getEncoded(), KeyDerivation.getGlobalKey().getEncoded());
        } finally {
            // Ended in finally so the global key does not leak into other tests.
            LegacySupport.endSymmetricKey();
        }
    }
}
