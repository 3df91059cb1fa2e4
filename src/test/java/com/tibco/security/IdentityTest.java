/*
 * Builds j2se identities from key store streams, from loaded KeyStore objects and from a private
 * key with its chain. It then checks keys, certificates, chains, the kept password and the export
 * formats. A two-level PKI, Test CA issuing "user", is made once. checkIdentity and
 * checkIdentityKey hold the shared assertions. Other tests cover which entry is picked from a
 * store with several entries, that export leaves the source store unchanged, and refusal of a
 * wrong password or a chain from another CA.
 */
package com.tibco.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Identities of the j2se vendor: read from key stores and PK plus chain, then exported.
 */
public class IdentityTest {

    static final char[] PW = "secret".toCharArray();
    static TestPki.Entity ca, user;

    @BeforeClass
    public static void pki() throws Exception {
        ca = TestPki.ca("Test CA");
        user = TestPki.issue(ca, "user");
    }

    /**
     * type is null for identities built from objects rather than from a named stream type.
     */
    static void checkIdentity(Identity id, String type) throws Exception {
        assertEquals(type, id.getType());
        assertEquals(user.keys.getPrivate(), id.getSigningKey().getPrivateKey());
        assertEquals(user.keys.getPrivate(), id.getEncryptionKey().getPrivateKey());
        assertEquals(user.cert(), id.getSigningCertificate().getCertificate());
        assertEquals(user.cert(), id.getEncryptionCertificate().getCertificate());
        Cert[] chain = id.getSigningCertChain();
        assertEquals(2, chain.length);
        assertEquals(ca.cert(), chain[1].getCertificate());
        // The identity keeps the password it was opened with.
        assertArrayEquals(PW, id.getPassword());
    }

    @Test
    public void fromKeyStoreStreams() throws Exception {
        // Each store type, written by TestPki under PW, must give the same identity.
        for (String type : new String[] { "PKCS12", "JKS", "JCEKS" }) {
            Identity id = IdentityFactory.createIdentity(new ByteArrayInputStream(user.store(type, PW)), type, PW);
            checkIdentity(id, type);
        }
    }

    @Test
    public void fromKeyStoreWithAndWithoutAlias() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(user.pkcs12(PW)), PW);
        // Without an alias the key entry is found, and the explicit alias "key" gives the same
        // result.
        checkIdentity(IdentityFactory.createIdentity(ks, PW), null);
        Identity id = IdentityFactory.createIdentity(ks, PW, "key");
        checkIdentity(id, null);
        // the kept password opens the store for the PKCS12 export
        Identity back = IdentityFactory.createIdentity(new ByteArrayInputStream(
            id.export(Identity.EXPORT_FORMAT_PKCS_12, "other".toCharArray())), "PKCS12", "other".toCharArray());
        assertEquals(user.keys.getPrivate(), back.getSigningKey().getPrivateKey());
    }

    @Test
    public void fromPrivateKeyAndChain() throws Exception {
        Identity id = IdentityFactory.createIdentity(PKFactory.createPK(user.keys.getPrivate()), PW, user.certs(), null);
        checkIdentity(id, null);
    }

    @Test
    public void exports() throws Exception {
        Identity id = user.identity(PW);
        // DER and Base64 exports carry only the leaf certificate.
        assertArrayEquals(user.cert().getEncoded(), id.export(Identity.EXPORT_FORMAT_DER_ENCODED_BINARY_X_509, null));
        byte[] pem = id.export(Identity.EXPORT_FORMAT_BASE64_ENCODED_X_509, null);
        assertTrue(CertUtils.isPEM(pem));
        assertEquals(user.cert(), CertUtils.streamToCerts(new ByteArrayInputStream(pem))[0].getCertificate());
        // Plain PKCS7 holds only the leaf, while the all-certs-in-path form adds the CA, giving 2.
        Cert[] leaves = CertUtils.streamToCerts(new ByteArrayInputStream(id.export(Identity.EXPORT_FORMAT_PKCS_7, null)));
        assertEquals(1, leaves.length);
        Cert[] all = CertUtils.streamToCerts(new ByteArrayInputStream(
            id.export(Identity.EXPORT_FORMAT_PKCS_7_WITH_ALL_CERTS_IN_PATH, null)));
        assertEquals(2, all.length);
        char[] pw2 = "exported".toCharArray();
        Identity back = IdentityFactory.createIdentity(new ByteArrayInputStream(
            id.export(Identity.EXPORT_FORMAT_PKCS_12, pw2)), "PKCS12", pw2);
        checkIdentityKey(back);
    }

    @Test
    public void pkcs12ExportLeavesTheKeyStoreAsItWas() throws Exception {
        // A JCEKS store is exported twice as PKCS12 under a new password. Afterwards the source
        // store must still give the key at alias "key" under PW.
        KeyStore ks = KeyStore.getInstance("JCEKS");
        ks.load(new ByteArrayInputStream(user.store("JCEKS", PW)), PW);
        Identity id = IdentityFactory.createIdentity(ks, PW);
        char[] pw2 = "exported".toCharArray();
        for (int format : new int[] { Identity.EXPORT_FORMAT_PKCS_12, Identity.EXPORT_FORMAT_PKCS_12_WITH_ALL_CERTS_IN_PATH }) {
            KeyStore back = KeyStore.getInstance("PKCS12");
            back.load(new ByteArrayInputStream(id.export(format, pw2)), pw2);
            // Each exported store is expected to hold a single alias.
            String alias = back.aliases().nextElement();
            assertEquals(user.keys.getPrivate(), back.getKey(alias, pw2));
            assertEquals(user.cert(), back.getCertificate(alias));
        }
        assertEquals(user.keys.getPrivate(), ks.getKey("key", PW));
    }

    @Test
    public void keyStoreWithSeveralEntries() throws Exception {
        // "old" is expired and "sign" allows only digital signatures. user is added last under
        // "key".
        TestPki.Entity old = TestPki.issue(ca, "old", false, -30, -1);
        TestPki.Entity sign = TestPki.issue(ca, "sign", KeyUsage.digitalSignature);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("old", old.keys.getPrivate(), PW, old.chain);
        ks.setKeyEntry("sign", sign.keys.getPrivate(), PW, sign.chain);
        ks.setKeyEntry("key", user.keys.getPrivate(), PW, user.chain);
        // key and chain of the last entry that allows signing
        checkIdentityKey(IdentityFactory.createIdentity(ks, PW));
        // The picked entry is "key", so its chain of user and CA has length 2.
        assertEquals(2, IdentityFactory.createIdentity(ks, PW).getSigningCertChain().length);
        // the encryption key is looked up past the expired entry
        Identity signOnly = IdentityFactory.createIdentity(ks, PW, "sign");
        // "sign" can't encrypt and "old" has expired, so the encryption key comes from the user
        // entry.
        assertEquals(user.keys.getPrivate(), signOnly.getEncryptionKey().getPrivateKey());
        // Adding a secret-key entry must not change which private key is picked.
        ks.setEntry("secret", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
            new KeyStore.PasswordProtection(PW));
        checkIdentityKey(IdentityFactory.createIdentity(ks, PW));
    }

    static void checkIdentityKey(Identity id) throws Exception {
        assertEquals(user.keys.getPrivate(), id.getSigningKey().getPrivateKey());
        assertEquals(user.cert(), id.getSigningCertificate().getCertificate());
    }

    @Test
    public void wrongPasswordAndMismatchedChainAreRefused() throws Exception {
        try {
            // Opening the store with the wrong password throws.
            IdentityFactory.createIdentity(new ByteArrayInputStream(user.pkcs12(PW)), "PKCS12", "wrong".toCharArray());
            fail("wrong password accepted");
        } catch (AXSecurityException expected) {
        }
        TestPki.Entity other = TestPki.issue(TestPki.ca("Other CA"), "user");
        try {
            // A chain from another CA does not match the stored key and is refused, while the
            // user's own chain is accepted.
            IdentityFactory.createIdentity(new ByteArrayInputStream(user.pkcs12(PW)), "PKCS12", PW, other.certs());
            fail("chain of another CA accepted");
        } catch (AXSecurityException expected) {
        }
        Identity id = IdentityFactory.createIdentity(new ByteArrayInputStream(user.pkcs12(PW)), "PKCS12", PW, user.certs());
        assertNotNull(id.getSigningCertChain());
    }
}
