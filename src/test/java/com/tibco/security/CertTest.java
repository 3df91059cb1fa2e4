/*
 * Exercises the j2se certificate API against a three-level PKI built once in pki(): a root, an
 * intermediate and a leaf issued by the intermediate. The tests read and export single
 * certificates in several formats, sort and complete chains, write and read back
 * trusted-certificate sets as PKCS7, check RDN parsing and Cert equality, and run X509Verifier and
 * CertChainVerifier on good, forged and expired chains. The shared entities are only read by the
 * tests. The one stateful change, the verifier's ignore-validity flag, is reset in a finally block
 * so it cannot reach later calls.
 */
package com.tibco.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Certificates, trusted certificates and chain checks of the j2se vendor.
 */
public class CertTest {

    /**
     * Set once by pki(). certs() of user gives three certificates, leaf first, then Sub CA, then
     * Cert CA, the order the forged array in x509VerifierChecksIssuerAndValidity copies.
     */
    static TestPki.Entity ca, sub, user;

    @BeforeClass
    public static void pki() throws Exception {
        ca = TestPki.ca("Cert CA");
        // Sub CA must be able to issue the leaf, or every chain check below would fail on the
        // middle link.
        sub = TestPki.issue(ca, "Sub CA", true, -1, 365);
        user = TestPki.issue(sub, "leaf");
    }

    /**
     * Runs CertUtils.export for one format code into memory and returns the bytes, so each format
     * can be compared byte for byte with the DER encoding.
     */
    static byte[] export(Cert cert, int format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CertUtils.export(cert, out, format);
        return out.toByteArray();
    }

    @Test
    public void readAndExportCertificates() throws Exception {
        // The Cert is parsed from the leaf's DER bytes and must give back an equal X509Certificate
        // and the CN value without its "CN=" label.
        Cert cert = CertFactory.createCert(new ByteArrayInputStream(user.cert().getEncoded()));
        assertEquals(user.cert(), cert.getCertificate());
        assertEquals("leaf", cert.getRDNFromSubject("CN"));
        // Format 1 must reproduce the DER encoding exactly.
        assertArrayEquals(user.cert().getEncoded(), export(cert, 1));
        // Formats 2 and 8 both give PEM text, and each must decode back to the same DER and parse
        // back to an equal Cert.
        for (int format : new int[] { 2, 8 }) {
            byte[] pem = export(cert, format);
            assertTrue(CertUtils.isPEM(pem));
            assertArrayEquals(user.cert().getEncoded(), CertUtils.pem2der(new ByteArrayInputStream(pem), null)[0]);
            assertEquals(cert, CertUtils.streamToCerts(new ByteArrayInputStream(pem))[0]);
        }
        // DER output must not be taken for PEM, and the output of format 3 must still parse with
        // streamToCerts.
        assertFalse(CertUtils.isPEM(export(cert, 1)));
        assertEquals(cert, CertUtils.streamToCerts(new ByteArrayInputStream(export(cert, 3)))[0]);
        // derToPem with explicit armour lines produces input that streamToCerts accepts.
        byte[] pem = CertUtils.derToPem(user.cert().getEncoded(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
        assertEquals(cert, CertUtils.streamToCerts(new ByteArrayInputStream(pem))[0]);
        // A single certificate can't be exported as format 4, so the call must throw
        // AXSecurityException.
        try {
            export(cert, 4);
            fail("format 4 is for chains");
        } catch (AXSecurityException expected) {
        }
        // The whole chain exported as format 4 reads back as all three certificates.
        ByteArrayOutputStream p7 = new ByteArrayOutputStream();
        CertUtils.export(user.certs(), p7, 4);
        assertEquals(3, CertUtils.streamToCerts(new ByteArrayInputStream(p7.toByteArray())).length);
    }

    @Test
    public void sortCompleteAndDescribeChains() throws Exception {
        Cert[] chain = user.certs();
        // The leaf is placed last, so sortCerts has to rebuild the leaf-first order from the
        // issuer links rather than keep the input order.
        Cert[] shuffled = { chain[1], chain[2], chain[0] };
        assertArrayEquals(chain, CertUtils.sortCerts(shuffled));
        // Given the intermediate and the root as trusted, completeChain rebuilds the full chain
        // from the leaf alone. With an empty set it has no issuer to add and throws.
        TrustedCerts trusted = TrustedCertsFactory.createTrustedCerts(new Cert[] { chain[1], chain[2] });
        assertArrayEquals(chain, CertUtils.completeChain(chain[0], trusted, false));
        try {
            CertUtils.completeChain(chain[0], TrustedCertsFactory.createTrustedCerts(), false);
            fail("incomplete chain accepted");
        } catch (AXSecurityException expected) {
        }
        // By these checks the leaf may both sign and encrypt, while the root may not encrypt.
        assertTrue(CertUtils.canSign(chain[0]) && CertUtils.canEncrypt(chain[0]));
        assertFalse(CertUtils.canEncrypt(chain[2]));
        // The SUBJECT property holds the subject DN as a string, and the description text names
        // the issuer, Sub CA.
        Properties props = CertUtils.getCertificateProperties(chain[0]);
        assertEquals("CN=leaf", props.getProperty(CertUtils.SUBJECT));
        assertTrue(CertUtils.getCertificateDescription(chain[0]).contains("CN=Sub CA"));
        // insertAndVerifyChain puts the leaf in front of the given CA certificates and checks the
        // links. A leaf issued directly by Cert CA has no link to Sub CA and is refused.
        assertArrayEquals(chain, CertUtils.insertAndVerifyChain(chain[0], new Cert[] { chain[1], chain[2] }));
        try {
            CertUtils.insertAndVerifyChain(TestPki.issue(ca, "other").certs()[0], new Cert[] { chain[1], chain[2] });
            fail("chain of another issuer accepted");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void trustedCertsWriteAndReadBack() throws Exception {
        // Trust sets built from Cert wrappers and from raw X509Certificates must hold the same
        // list.
        TrustedCerts fromCerts = TrustedCertsFactory.createTrustedCerts(user.certs());
        TrustedCerts fromX509 = TrustedCertsFactory.createTrustedCerts(user.chain);
        assertArrayEquals(fromCerts.getCertificateList(), fromX509.getCertificateList());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // After a write and read as PKCS7, all three certificates are present and can be looked up
        // by a subject DN string.
        fromCerts.write(out, "PKCS7");
        TrustedCerts back = TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(out.toByteArray()), "PKCS7");
        assertEquals(3, back.getCertificateList().length);
        assertEquals(sub.cert(), back.getUserCertificate("CN=Sub CA").getCertificate());
        // A fresh root grows both the list and the trust-anchor set from three to four, so every
        // stored certificate counts as an anchor here.
        back.addCertificate(CertFactory.createCert(TestPki.ca("extra").cert()));
        assertEquals(4, back.getCertificateList().length);
        assertEquals(4, back.getTrustAnchors().size());
        // A TrustedCertsImpl created empty and given one certificate still writes PKCS7 that holds
        // that certificate.
        TrustedCerts added = new com.tibco.security.impl.j2se.TrustedCertsImpl();
        added.addCertificate(user.certs()[0]);
        // reset empties the stream, or the earlier PKCS7 output would come first and be the one
        // streamToCerts reads.
        out.reset();
        added.write(out, "PKCS7");
        assertEquals(user.cert(), CertUtils.streamToCerts(new ByteArrayInputStream(out.toByteArray()))[0].getCertificate());
    }

    /** A subject with a comma and an equals sign in its values; two wrappers of one certificate. */
    static void checkRdnsAndHashing() throws Exception {
        // The DN escapes a comma and an equals sign with backslashes, and getRDNFromSubject must
        // return the unescaped values. The leaf's key pair is reused under this subject and signed
        // with the Sub CA's private key.
        Cert cert = CertFactory.createCert(TestPki.sign("CN=Photo\\, Ops,OU=a\\=b,O=x", user.keys,
            "CN=Sub CA", sub.keys.getPrivate(), false, -1, 365));
        assertEquals("Photo, Ops", cert.getRDNFromSubject("CN"));
        assertEquals("a=b", cert.getRDNFromSubject("OU"));
        assertEquals("x", cert.getRDNFromSubject("O"));
        // Two Cert objects wrapping one certificate must be equal and hash alike, or the set would
        // hold two.
        Set<Cert> set = new HashSet<Cert>(Arrays.asList(cert, CertFactory.createCert(cert.getCertificate())));
        assertEquals(1, set.size());
    }

    @Test
    public void rdnValuesAndHashing() throws Exception {
        checkRdnsAndHashing();
    }

    @Test
    public void x509VerifierChecksIssuerAndValidity() throws Exception {
        X509Verifier verifier = X509Verifier.getInstance();
        verifier.verifyChain(user.certs());
        // The forged leaf is issued by a new root that happens to be named Cert CA, not by Sub CA,
        // so its link to the real Sub CA must fail.
        Cert[] forged = { TestPki.issue(TestPki.ca("Cert CA"), "leaf").certs()[0], sub.certs()[0], ca.certs()[0] };
        try {
            verifier.verifyChain(forged);
            fail("forged chain accepted");
        } catch (AXSecurityException expected) {
        }
        // The "old" certificate is made already expired. verifyChain refuses it until
        // ignore-validity is set, and then the same chain passes.
        Cert[] expired = TestPki.issue(ca, "old", false, -30, -1).certs();
        try {
            verifier.verifyChain(expired);
            fail("expired certificate accepted");
        } catch (AXSecurityException expected) {
        }
        verifier.setIgnoreValidity(true);
        try {
            verifier.verifyChain(expired);
        } finally {
            // Restoring the flag keeps this test's setting from reaching later uses of the
            // verifier.
            verifier.setIgnoreValidity(false);
        }
    }

    @Test
    public void chainVerifierNeedsATrustedAnchor() throws Exception {
        // The peer sends only the leaf and Sub CA. validateAndCompleteChain adds the trusted root
        // and returns three certificates.
        Cert[] peer = { user.certs()[0], user.certs()[1] };
        TrustedCerts trusted = TrustedCertsFactory.createTrustedCerts(new X509Certificate[] { ca.cert() });
        assertEquals(3, CertChainVerifier.validateAndCompleteChain(null, peer, trusted, null, false, null).length);
        // A different root under the same name "Cert CA" has its own key, so a matching name alone
        // does not make it the anchor.
        TrustedCerts others = TrustedCertsFactory.createTrustedCerts(new X509Certificate[] { TestPki.ca("Cert CA").cert() });
        try {
            CertChainVerifier.validateAndCompleteChain(null, peer, others, null, false, null);
            fail("chain to an untrusted CA accepted");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void chainVerifierWithoutStoreRefusesAnExpiredAnchor() throws Exception {
        // With a null trust store, verify still checks the validity of the single certificate and
        // throws for the expired one.
        Cert[] expired = { TestPki.issue(ca, "old", false, -30, -1).certs()[0] };
        try {
            CertChainVerifier.verify(null, expired, null);
            fail("expired certificate accepted");
        } catch (AXSecurityException expected) {
        }
    }
}
