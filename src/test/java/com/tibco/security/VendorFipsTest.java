/*
 * Runs the library's factories against the bcfips vendor after one FIPS-mode init per class,
 * reusing fixtures and checks from IdentityTest, CertTest and CSRTest. It covers identities from
 * PKCS12 and BCFKS stores, certificate parsing, PKCS7 trusted certs, chain verification, shrouded
 * keys, protected secrets, CSRs, self-signed certificates and password rename/undo round trips.
 * The init runs before the shared fixtures are built.
 */
package com.tibco.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.security.impl.certs.CryptoVendor;
import com.tibco.security.providers.CryptoVendorImpl_bcfips;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bcfips vendor (impl/bouncycastle) and password crypto in FIPS mode, in a JVM of its own.
 */
public class VendorFipsTest {

    /**
     * Same password as IdentityTest, so its fixtures open with it.
     */
    static final char[] PW = IdentityTest.PW;

    @BeforeClass
    public static void fips() throws Exception {
        // This must be the first init in the JVM, since TIBCOSecurityTest shows FIPS mode is
        // refused after a non-FIPS start.
        TIBCOSecurity.init("bcfips", true, null);
        IdentityTest.pki();
        CertTest.pki();
    }

    @Test
    public void identitiesFromPkcs12AndBcfksStreams() throws Exception {
        // Each store type is written from the same entity and read back under the same type name,
        // then tried with a wrong password.
        for (String type : new String[] { "PKCS12", "BCFKS" }) {
            byte[] store = IdentityTest.user.store(type, PW);
            IdentityTest.checkIdentity(IdentityFactory.createIdentity(new ByteArrayInputStream(store), type, PW), type);
            try {
                IdentityFactory.createIdentity(new ByteArrayInputStream(store), type, "wrong".toCharArray());
                fail("wrong password accepted");
            } catch (AXSecurityException expected) {
            }
        }
        TestPki.Entity user = IdentityTest.user;
        // The Identity is built straight from a private key, the password and the entity's Cert
        // chain, with no key store, so checkIdentity gets a null type.
        IdentityTest.checkIdentity(IdentityFactory.createIdentity(PKFactory.createPK(user.keys.getPrivate()), PW,
            user.certs(), null), null);
        try {
            // The extra chain comes from a fresh, unrelated CA, so it does not belong to this key
            // and must be refused.
            IdentityFactory.createIdentity(new ByteArrayInputStream(user.pkcs12(PW)), "PKCS12", PW,
                TestPki.issue(TestPki.ca("Other CA"), "user").certs());
            fail("chain of another CA accepted");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void certificatesTrustedCertsAndX509Verifier() throws Exception {
        TestPki.Entity user = CertTest.user;
        Cert cert = CertFactory.createCert(new ByteArrayInputStream(user.cert().getEncoded()));
        assertEquals(user.cert(), cert.getCertificate());
        assertEquals("leaf", cert.getRDNFromSubject("CN"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The chain written as PKCS7 and read back must keep its certificates and their order.
        TrustedCertsFactory.createTrustedCerts(user.certs()).write(out, "PKCS7");
        TrustedCerts back = TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(out.toByteArray()), "PKCS7");
        assertArrayEquals(user.certs(), back.getCertificateList());
        // Looking up the subject name CN=Sub CA returns CertTest's intermediate.
        assertEquals(CertTest.sub.cert(), back.getUserCertificate("CN=Sub CA").getCertificate());

        X509Verifier verifier = X509Verifier.getInstance();
        verifier.verifyChain(user.certs());
        // forged puts a leaf from a new, unrelated CA in front of the genuine intermediate and
        // root, so the leaf's signature cannot verify under the next certificate.
        Cert[] forged = { TestPki.issue(TestPki.ca("Cert CA"), "leaf").certs()[0], back.getCertificateList()[1],
            back.getCertificateList()[2] };
        // expired was valid from 30 days ago until yesterday.
        Cert[] expired = TestPki.issue(CertTest.ca, "old", false, -30, -1).certs();
        // byNonCa's leaf is issued by a certificate with the CA flag false and no KeyUsage.
        Cert[] byNonCa = TestPki.issue(TestPki.issue(CertTest.ca, "no CA", 0), "leaf").certs();
        for (Cert[] chain : new Cert[][] { forged, expired, byNonCa }) {
            try {
                verifier.verifyChain(chain);
                fail("chain accepted");
            } catch (AXSecurityException expected) {
            }
        }
        // The flag stays set on this verifier, and with it the expired chain passes.
        verifier.setIgnoreValidity(true);
        verifier.verifyChain(expired);

        // Built from the bouncycastle implementation class directly, not through the factory.
        TrustedCerts added = new com.tibco.security.impl.bouncycastle.TrustedCertsImpl();
        added.addCertificate(cert);
        out.reset();
        added.write(out, "PKCS7");
        // streamToCerts parses the PKCS7 bytes back, and the single added cert comes out first.
        assertEquals(user.cert(), CertUtils.streamToCerts(new ByteArrayInputStream(out.toByteArray()))[0].getCertificate());
        CertTest.checkRdnsAndHashing();
    }

    @Test
    public void shroudedKeysAndProtectedSecrets() throws Exception {
        KeyPair kp = TestPki.keyPair("RSA");
        ShroudedPK spk = PKFactory.createShroudedPK(PKFactory.createPK(kp.getPrivate()), PW, 2);
        ShroudedPK read = PKFactory.createShroudedPK(new ByteArrayInputStream(spk.getBytes()));
        assertEquals(kp.getPrivate(), read.getPrivateKey(PW).getPrivateKey());
        try {
            read.getPrivateKey("wrong".toCharArray());
            fail("wrong password accepted");
        } catch (AXSecurityException expected) {
        }
        byte[] data = "some secret".getBytes("UTF-8");
        EncryptedByteArray eba = EncryptedByteArrayFactory.getInstace(data, EncryptedByteArray.HIGH);
        assertArrayEquals(data, eba.getByteArray());
        assertEquals(eba, eba.clone());
        EncryptedStringBuffer esb = EncryptedStringBufferFactory.getInstance(new StringBuffer("p\u00e4ssword"));
        assertEquals("p\u00e4ssword", esb.toString());
        assertEquals(esb, esb.clone());
        esb.wipe();
        assertEquals(null, esb.toString());
    }

    @Test
    public void requestAndSelfSignedCertificate() throws Exception {
        CSR csr = CSR.getInstance();
        JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(
            csr.generateCSR(PW, 2048, "RSA", CSRTest.dn("one@example.com")));
        // The request must verify under its own public key.
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getPublicKey())));
        CSRTest.checkKeys(csr, req.getPublicKey());
        // The certificate is valid from now for one hour (3,600,000 ms), with serial 10.
        Cert cert = csr.generateSelfSignedCert(PW, 2048, "RSA", CSRTest.dn(null), new Date(),
            new Date(System.currentTimeMillis() + 3600000), BigInteger.TEN);
        X509Certificate c = cert.getCertificate();
        // Self-signed means it verifies under its own key and subject equals issuer.
        c.verify(c.getPublicKey());
        assertEquals(c.getSubjectX500Principal(), c.getIssuerX500Principal());
        CSRTest.checkKeys(csr, c.getPublicKey());
    }

    @Test
    public void passwordsRenamedAndUndone() throws Exception {
        assertTrue(CryptoVendor.getInstance() instanceof CryptoVendorImpl_bcfips);
        // Algorithms 0 to 4 each take a key and must give back the exact password after rename
        // then undo.
        for (int alg = 0; alg < 5; alg++) {
            // For algorithm 2 the key is the UTF-16 bytes of a fixed string instead of
            // Crypto.generateKey.
            byte[] key = alg == 2 ? "pbe-key".getBytes("UTF-16") : Crypto.generateKey(alg);
            assertArrayEquals(PW, Crypto.undo(Crypto.rename(PW, alg, key), alg, key));
        }
    }
}
