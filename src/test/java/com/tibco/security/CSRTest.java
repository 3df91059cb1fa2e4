package com.tibco.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;

/**
 * Certificate requests and self-signed certificates of the j2se vendor.
 */
public class CSRTest {

    /**
     * Every generated private key is shrouded with this password, and checkKeys and the
     * wrong-password test rely on it.
     */
    static final char[] PW = "secret".toCharArray();

    static DN dn(String email) {
        DN dn = new DN(new HashMap<String, String>());
        // The comma checks that the CN stays one value instead of splitting the name.
        dn.setAttributeValue(DN.CN, "Test, One");
        dn.setAttributeValue(DN.O, "Acme");
        if (email != null) dn.setAttributeValue(DN.EMAIL, email);
        return dn;
    }

    static void checkName(X500Name name, String email) {
        assertEquals("Test, One", name.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString());
        assertEquals("Acme", name.getRDNs(BCStyle.O)[0].getFirst().getValue().toString());
        // The email RDN must appear exactly once when given and be absent otherwise.
        assertEquals(email == null ? 0 : 1, name.getRDNs(BCStyle.EmailAddress).length);
    }

    /** The shrouded private key opens with PW and signs what the public key verifies. */
    static void checkKeys(CSR csr, PublicKey expected) throws Exception {
        assertEquals(expected, csr.getPublicKey());
        // DSA keys need a DSA signature; every other key is signed as RSA.
        String alg = expected.getAlgorithm().equals("DSA") ? "SHA256withDSA" : "SHA256withRSA";
        Signature s = Signature.getInstance(alg);
        s.initSign(csr.getPrivateKey().getPrivateKey(PW).getPrivateKey());
        s.update(new byte[] {1, 2, 3});
        byte[] sig = s.sign();
        s.initVerify(expected);
        s.update(new byte[] {1, 2, 3});
        assertTrue(s.verify(sig));
    }

    @Test
    public void requestsForRsaAndDsa() throws Exception {
        for (String alg : new String[] { "RSA", "DSA" }) {
            CSR csr = CSR.getInstance();
            JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(
                csr.generateCSR(PW, alg.equals("RSA") ? 2048 : 1024, alg, dn("one@example.com")));
            assertTrue(alg, req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getPublicKey())));
            checkName(req.getSubject(), "one@example.com");
            // The request must carry no attributes, such as requested extensions.
            assertEquals(0, req.getAttributes().length);
        }
    }

    @Test
    public void selfSignedCertificates() throws Exception {
        // Milliseconds are cut to whole seconds because certificate times hold none, so the
        // notBefore and notAfter checks compare equal.
        Date from = new Date(System.currentTimeMillis() / 1000 * 1000);
        // 365L keeps the product in long arithmetic: 365 * 24 * 3600 * 1000 = 31,536,000,000 would
        // overflow int.
        Date to = new Date(from.getTime() + 365L * 24 * 3600 * 1000);
        for (String alg : new String[] { "RSA", "DSA" }) {
            String email = alg.equals("RSA") ? "one@example.com" : null;
            CSR csr = CSR.getInstance();
            Cert cert = csr.generateSelfSignedCert(PW, alg.equals("RSA") ? 2048 : 1024, alg, dn(email), from, to,
                BigInteger.valueOf(4711));
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            c.verify(c.getPublicKey());
            assertEquals(csr.getPublicKey(), c.getPublicKey());
            assertEquals(c.getSubjectX500Principal(), c.getIssuerX500Principal());
            checkName(X500Name.getInstance(c.getSubjectX500Principal().getEncoded()), email);
            assertEquals(from, c.getNotBefore());
            assertEquals(to, c.getNotAfter());
            assertEquals(BigInteger.valueOf(4711), c.getSerialNumber());
            assertEquals(3, c.getVersion());
            // Set are digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment,
            // keyCertSign and cRLSign. Clear are keyAgreement, encipherOnly and decipherOnly.
            assertArrayEquals(new boolean[] { true, true, true, true, false, true, true, false, false }, c.getKeyUsage());
            // Only the key usage extension is marked critical.
            assertEquals(Collections.singleton("2.5.29.15"), c.getCriticalExtensionOIDs());
            // -1 means the certificate is not a CA.
            assertEquals(-1, c.getBasicConstraints());
            byte[] keyBits = SubjectPublicKeyInfo.getInstance(c.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
            // The subject key identifier must be the SHA-1 of the bare key bits, without the
            // algorithm header.
            assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(keyBits), SubjectKeyIdentifier.getInstance(
                ASN1OctetString.getInstance(c.getExtensionValue("2.5.29.14")).getOctets()).getKeyIdentifier());
            if (email == null) assertNull(c.getSubjectAlternativeNames());
            else assertEquals(Collections.singletonList(Arrays.asList(1, email)), new ArrayList<>(c.getSubjectAlternativeNames()));
        }
    }

    @Test
    public void keysMatchRequestAndCertificate() throws Exception {
        CSR csr = CSR.getInstance();
        checkKeys(csr, new JcaPKCS10CertificationRequest(csr.generateCSR(PW, 2048, "RSA", dn(null))).getPublicKey());
        // Equal start and end dates are accepted.
        Cert cert = csr.generateSelfSignedCert(PW, 2048, "RSA", dn(null), new Date(), new Date(), BigInteger.ONE);
        checkKeys(csr, cert.getCertificate().getPublicKey());
    }

    @Test
    public void wrongPasswordAndUnknownAlgorithmRefused() throws Exception {
        CSR csr = CSR.getInstance();
        csr.generateCSR(PW, 2048, "RSA", dn(null));
        try {
            csr.getPrivateKey().getPrivateKey("wrong".toCharArray());
            fail("wrong password accepted");
        } catch (AXSecurityException expected) {
        }
        CSR other = CSR.getInstance();
        try {
            // EC is refused, and the failed call leaves no private key behind.
            other.generateSelfSignedCert(PW, 256, "EC", dn(null), new Date(), new Date(), BigInteger.ONE);
            fail("EC accepted");
        } catch (AXSecurityException expected) {
        }
        assertNull(other.getPrivateKey());
    }
}
