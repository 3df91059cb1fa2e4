/*
 * Builds a small PKI once: a test CA, an RSA signer, a 1024-bit DSA signer, and a signer from a
 * second CA. It then signs a fixed order document through one shared XMLDSigSupportImpl, enveloped
 * or detached, and checks each result with a verifier. That verifier trusts only the test CA and
 * is given the certificate the signer is expected to hold. The static fields set by pki are shared
 * by every test, and JUnit fills them before any test runs. The tests cover KeyInfo content,
 * algorithm URIs, old SHA-1 signatures, refused transforms, tampering, untrusted or mismatched
 * signers, issuer-and-serial KeyInfo, and logging.
 */
package com.tibco.security.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.Identity;
import com.tibco.security.TestPki;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.xml.apache.XMLDSigSupportImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * XML signatures through XMLDSigSupportImpl: enveloped and detached signing, then verification.
 */
public class XMLDSigTest {

    static final char[] PW = "secret".toCharArray();
    /**
     * Matches the signature element by local name alone, so it finds it under any namespace
     * prefix.
     */
    static final String SIG = "//*[local-name()='Signature']";
    static final XMLDSigSupportImpl xml = new XMLDSigSupportImpl();
    static TestPki.Entity ca, user, dsaUser, stranger;
    static Identity rsa, dsa;
    /**
     * Holds only the test CA's certificate, so a chain ending at any other root does not verify.
     */
    static XMLTrustManager tm;

    @BeforeClass
    public static void pki() throws Exception {
        ca = TestPki.ca("XML CA, O=Test Org");
        user = TestPki.issue(ca, "signer");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
        kpg.initialize(1024); // dsa-sha1 needs a 160-bit q
        dsaUser = TestPki.issue(ca, "dsa signer", kpg.generateKeyPair());
        // Issued by a separate CA that is never added to the trusted set.
        stranger = TestPki.issue(TestPki.ca("Other CA"), "stranger");
        rsa = user.identity(PW);
        dsa = dsaUser.identity(PW);
        TrustedCerts trusted = TrustedCertsFactory.createTrustedCerts(new Cert[] { CertFactory.createCert(ca.cert()) });
        // The lambda returns the same TrustedCerts on every call.
        tm = () -> trusted;
    }

    static Document parse(byte[] xmlBytes) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and for the signature elements;
        // the JDK factory is not namespace aware by default.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes));
    }

    static Document order() throws Exception {
        return parse("<order><item>book</item><total>10</total></order>".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * URI "" references the whole document. The enveloped transform drops the Signature element
     * before digesting, so the signature placed inside the document does not change its own
     * digest; canonicalization then runs on what is left.
     */
    static SignedInfo whole() {
        return new SignedInfo(Collections.singletonList(new Reference("", null,
            Arrays.asList(new EnvelopedSignatureTransform(), new CanonicalXMLTransform()))));
    }

    static Document signEnveloped(Identity id, int flags, PrintStream log) throws Exception {
        return xml.signEnveloped(id, order(), whole(), "sig1", "/order", 0, flags, log);
    }

    /**
     * Passes a null log; the expected signer is wrapped as a Cert for the verifier.
     */
    static XMLDSigVerifier enveloped(Document doc, X509Certificate expected) throws Exception {
        return xml.createVerifierEnveloped(doc, SIG, CertFactory.createCert(expected), tm, null);
    }

    /**
     * Passes only when verify throws AXSecurityException; any other exception propagates and fails
     * the test.
     */
    static void assertFails(XMLDSigVerifier v) {
        try {
            v.verify();
            fail("verified");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void signEnvelopedWithEachKeyInfo() throws Exception {
        for (TestPki.Entity e : new TestPki.Entity[] { user, dsaUser }) {
            Identity id = e == user ? rsa : dsa;
            // 1: signing certificate, 2: the chain, 4: the public key
            for (int flags : new int[] { 1, 2, 4 }) {
                Document doc = signEnveloped(id, flags, null);
                int x509 = doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "X509Certificate").getLength();
                // Traced: flags 1 gives one certificate (the signer), 2 gives two (signer and CA),
                // and 4 gives none because only the public key is written.
                assertEquals(flags == 1 ? 1 : flags == 2 ? 2 : 0, x509);
                String text = new String(xml.serializeSignature(doc), StandardCharsets.UTF_8);
                // These are substrings of the signature algorithm URIs, chosen by key type.
                assertTrue(text.contains(e == user ? "rsa-sha256" : "dsa-sha1"));
                assertTrue(text.contains(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256));
                XMLDSigVerifier v = enveloped(doc, e.cert());
                v.verify();
                Cert[] signers = v.getSigningCertificates();
                // With only a public key in KeyInfo there is no certificate to report, so the
                // verifier returns null.
                if (flags == 4)
                    assertNull(signers);
                else
                    assertEquals(e.cert(), signers[0].getCertificate());
            }
        }
    }

    /** Signatures of the SHA-1 form, as signers wrote them before, still verify. */
    @Test
    public void sha1SignatureVerifies() throws Exception {
        Document doc = order();
        // Built directly with the Apache API, bypassing XMLDSigSupportImpl, so the signature uses
        // RSA-SHA1 and a SHA-1 digest.
        XMLSignature sig = new XMLSignature(doc, "memory://", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
        // The signature element goes into the document before signing, so the enveloped transform
        // finds it and removes it from the digest.
        doc.getDocumentElement().appendChild(sig.getElement());
        Transforms transforms = new Transforms(doc);
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        sig.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1);
        sig.addKeyInfo(user.cert());
        sig.sign(rsa.getSigningKey().getPrivateKey());
        // Serializing and reparsing gives the verifier a freshly parsed document, as a receiver
        // would have.
        enveloped(parse(xml.serializeSignature(doc)), user.cert()).verify();
    }

    @Test
    public void unsupportedTransformIsRefused() throws Exception {
        SignedInfo xslt = new SignedInfo(Collections.singletonList(
            new Reference("", null, Collections.singletonList(new XSLTTransform()))));
        try {
            // The XSLT transform must be refused at signing time, so no signature is produced.
            xml.signEnveloped(rsa, order(), xslt, null, "/order", 0, 1, null);
            fail("signed");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void signAndVerifyDetachedByUriAndRawData() throws Exception {
        File file = File.createTempFile("xmldsig", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "local file data".getBytes(StandardCharsets.UTF_8));
        byte[] raw = "raw data".getBytes(StandardCharsets.UTF_8);
        String uri = file.toURI().toString();
        // A fresh stream is built for each signing because reading consumes it. Equal inputs give
        // equal bytes, showing that signAndSerializeDetached matches signDetached followed by
        // serializeSignature.
        byte[] once = xml.signAndSerializeDetached(rsa, null, new SignedInfo(Arrays.asList(new Reference(uri, null, null),
            new Reference(null, new ByteArrayInputStream(raw), null))), "d1", 1, null);
        Document signed = xml.signDetached(rsa, null, new SignedInfo(Arrays.asList(new Reference(uri, null, null),
            new Reference(null, new ByteArrayInputStream(raw), null))), "d1", 1, null);
        assertArrayEquals(once, xml.serializeSignature(signed));

        Cert cert = CertFactory.createCert(user.cert());
        // the verifier reads no file or host that a signature names
        assertFails(xml.createVerifierDetached(parse(once), new ByteArrayInputStream(raw), cert, tm, null));
        byte[] rawOnly = xml.signAndSerializeDetached(rsa, null, new SignedInfo(Collections.singletonList(
            new Reference(null, new ByteArrayInputStream(raw), null))), "d2", 1, null);
        // The raw-only signature verifies when the same bytes are supplied again on a new stream.
        XMLDSigVerifier v = xml.createVerifierDetached(parse(rawOnly), new ByteArrayInputStream(raw), cert, tm, null);
        v.verify();
        assertEquals(user.cert(), v.getSigningCertificates()[0].getCertificate());
        // other raw data
        assertFails(xml.createVerifierDetached(parse(rawOnly), new ByteArrayInputStream("tampered".getBytes()), cert, tm, null));
    }

    @Test
    public void tamperedDocumentOrUntrustedSignerFails() throws Exception {
        Document doc = signEnveloped(rsa, 1, null);
        // Changing the total after signing makes the reference digest mismatch.
        doc.getElementsByTagName("total").item(0).setTextContent("1000");
        assertFails(enveloped(doc, user.cert()));

        Document other = signEnveloped(stranger.identity(PW), 1, null);
        // The expected certificate matches the signer, but its chain ends at the untrusted CA.
        assertFails(enveloped(other, stranger.cert()));
        // a key that is not that of the expected certificate
        assertFails(enveloped(signEnveloped(rsa, 4, null), dsaUser.cert()));
    }

    /** An enveloped signature whose KeyInfo names a certificate only by issuer and serial. */
    static Document byIssuerSerial(X509Certificate named) throws Exception {
        // KeyInfo is appended after signing. This still verifies because KeyInfo lies outside
        // SignedInfo, and the enveloped transform drops the whole Signature element from the
        // digest.
        Document doc = signEnveloped(rsa, 0, null);
        X509Data data = new X509Data(doc);
        data.addIssuerSerial(named.getIssuerX500Principal().getName(), named.getSerialNumber());
        KeyInfo ki = new KeyInfo(doc);
        ki.add(data);
        doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0).appendChild(ki.getElement());
        // Round-trips the document so the appended KeyInfo is part of a parsed document.
        return parse(xml.serializeSignature(doc));
    }

    @Test
    public void keyInfoByIssuerAndSerial() throws Exception {
        // Verifies when the issuer and serial name the expected signer's certificate.
        enveloped(byIssuerSerial(user.cert()), user.cert()).verify();
        // resolves to the trusted CA certificate, which is not the expected signer
        assertFails(enveloped(byIssuerSerial(ca.cert()), user.cert()));
    }

    @Test
    public void logReceivesXmlsecMessages() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Auto-flush is on so every message reaches the buffer before it is read.
        PrintStream log = new PrintStream(out, true);
        XMLDSigVerifier v = xml.createVerifierEnveloped(signEnveloped(rsa, 1, log), SIG,
            CertFactory.createCert(user.cert()), tm, log);
        v.verify();
        String text = out.toString();
        // Signing and verifying share one log stream, so messages from both are checked in the
        // same text.
        assertTrue(text, text.contains("signing, using certificate"));
        assertTrue(text, text.contains("org.apache.xml.security."));
        assertTrue(text, text.contains("Signature verified using"));
    }
}
