/*
 * Exercises the SMIME facade: signing in both modes, verifying, encrypting, compressing,
 * classifying parts, and the registered content handlers. setUp first registers the library's
 * handlers in the default mailcap, then issues a CA and three entities whose static identities
 * every test shares; SMIMEFipsTest calls setUp in the same way. The helpers build content (sign,
 * encrypted, compressed) and turn it into bytes the way a sender would (the bytes overloads). They
 * also parse those bytes back the way a receiver would (part, expanded, text). Each test writes
 * content out and then reads it back through the facade.
 */
package com.tibco.security.smime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataContentHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.security.TestPki;
import com.tibco.security.smime.content.SMIMEEncryptedContent;
import com.tibco.security.smime.content.SmimeContent;

/**
 * S/MIME sign, verify, encrypt, compress and the content handlers, through the SMIME facade.
 */
public class SMIMETest implements SMIMEConstants {

    /**
     * Password for each identity issued in setUp.
     */
    static final char[] PW = "secret".toCharArray();
    static TestPki.Entity signer, user, other;
    static Identity signerId, id, otherId;
    /**
     * The signer's leaf certificate; every verify and digest lookup in the tests is made against
     * it.
     */
    static Cert cert;

    /** As a caller would, before any BouncyCastle S/MIME class loads and adds its own handlers. */
    @BeforeClass
    public static void setUp() throws Exception {
        MailcapCommandMap map = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        // dataHandlers is a flat array of pairs; stepping by two reads each MIME type at an even
        // index, and the facade supplies the handler class for it.
        for (int i = 0; i < SMIMESupport_bcfips.dataHandlers.length; i += 2) {
            String type = SMIMESupport_bcfips.dataHandlers[i];
            map.addMailcap(type + ";; x-java-content-handler=" + SMIME.getContentHandler(type));
        }
        // Installing the map makes later DataHandler and MimeBodyPart.getContent lookups in this
        // JVM find these handlers.
        CommandMap.setDefaultCommandMap(map);
        TestPki.Entity ca = TestPki.ca("S/MIME CA");
        // BC-FIPS refuses to sign with an RSA modulus it has decrypted with: one key for each use
        signer = TestPki.issue(ca, "signer");
        user = TestPki.issue(ca, "user");
        other = TestPki.issue(ca, "other");
        signerId = signer.identity(PW);
        id = user.identity(PW);
        otherId = other.identity(PW);
        cert = signer.certs()[0];
    }

    /**
     * The digest name goes into the text so that each signed message differs and its output can be
     * searched for the right content; a null scheme leaves the signature scheme to the default.
     */
    static SignedContent sign(int mode, String digest, String scheme) throws Exception {
        SignedContent sc = SMIME.createSignedContent(mode);
        sc.setContent("hello " + digest, "text/plain");
        sc.setContentContentHeaders(new Header[] { new Header("Content-Description", "greeting") });
        sc.sign(signerId, digest, scheme);
        return sc;
    }

    /** The content of a data handler as a caller would send it, in a message. */
    static byte[] bytes(DataHandler dh) throws Exception {
        // The message uses a session with no properties; saveChanges sets headers such as
        // Content-Type before writeTo writes the headers and body.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setDataHandler(dh);
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    static byte[] bytes(MimeBodyPart part) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.writeTo(out);
        return out.toByteArray();
    }

    /** Signed output: a multipart/signed goes out through its data handler, an opaque part as is. */
    static byte[] bytes(SignedContent sc) throws Exception {
        Object signed = sc.getVendorSignedObject();
        return signed instanceof MimeBodyPart ? bytes((MimeBodyPart) signed) : bytes(sc.getDataHandler());
    }

    /**
     * Parses the headers and body of a complete MIME entity.
     */
    static MimeBodyPart part(byte[] bytes) throws Exception {
        return new MimeBodyPart(new ByteArrayInputStream(bytes));
    }

    /**
     * many chooses the overload that takes a certificate array over the one that takes a single
     * certificate; both encrypt for the user. The output must not contain the plain text.
     */
    static byte[] encrypted(String text, int algorithm, boolean many) throws Exception {
        EncryptedContent ec = SMIME.createEncryptedContent();
        ec.setContent(text, "text/plain");
        Object result = many ? ec.encrypt(user.certs(), algorithm) : ec.encrypt(user.certs()[0], algorithm);
        assertTrue(result instanceof MimeBodyPart);
        assertTrue(SMIME.isEncrypted(ec));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ec.output(out, null);
        assertFalse(out.toString().contains(text));
        return out.toByteArray();
    }

    /** A compressed part as a caller would send it, from the encoded compressed data. */
    static MimeBodyPart compressed(String text) throws Exception {
        CompressedContent cc = SMIME.createCompressedContent();
        cc.setContent(new ByteArrayInputStream(text.getBytes()), "text/plain", null);
        // getContent here yields the encoded compressed data, which is wrapped with cc's content
        // type and sent through a message.
        byte[] encoded = ((InputStream) cc.getContent()).readAllBytes();
        return part(bytes(new DataHandler(new ByteArrayDataSource(encoded, cc.getContentType()))));
    }

    /** The text that compressed content expands to. */
    static Object expanded(CompressedContent cc) throws Exception {
        // Compressed content expands to a whole MIME entity, so its bytes are parsed as a part and
        // the part's content is returned.
        return part(((InputStream) cc.getContent()).readAllBytes()).getContent();
    }

    static String text(Object part) throws Exception {
        return (String) ((MimeBodyPart) part).getContent();
    }

    @Test
    public void signWithEachDigestDetachedAndOpaque() throws Exception {
        // sizes holds the digest lengths in bytes, in the same order as digests: MD5 16, SHA-1 20,
        // SHA-256 32, SHA-384 48, SHA-512 64.
        String[] digests = { MD5, SHA1, SHA256, SHA384, SHA512 };
        int[] sizes = { 16, 20, 32, 48, 64 };
        for (int i = 0; i < digests.length; i++) {
            // EXPLICIT signing gives a detached multipart/signed with the text in clear and a
            // separate signature part.
            SignedContent sc = sign(EXPLICIT, digests[i], null);
            assertTrue(sc.getContentType().startsWith("multipart/signed"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            sc.output(out, "7bit");
            assertTrue(out.toString().contains("hello " + digests[i]));
            assertTrue(out.toString().contains("application/pkcs7-signature"));
            // The message is parsed back from its sent bytes, and the digest recorded for cert
            // must have the length of the chosen algorithm.
            SignedContent back = SMIME.createSignedContent(new ByteArrayInputStream(bytes(sc)));
            back.verify();
            assertEquals(sizes[i], back.getMessageDigest(cert).length);
        }
        // IMPLICIT signing with RSAPSS gives an opaque application/pkcs7-mime part, and the data
        // handler reports the same type.
        SignedContent pss = sign(IMPLICIT, SHA256, RSAPSS);
        assertTrue(pss.getContentType().startsWith("application/pkcs7-mime"));
        assertEquals(pss.getContentType(), pss.getDataHandler().getContentType());
        // The first signer info is read with BouncyCastle directly to confirm that the signature
        // algorithm OID is RSASSA-PSS.
        SignerInformation signer = new SMIMESigned((MimeBodyPart) pss.getVendorSignedObject())
            .getSignerInfos().getSigners().iterator().next();
        assertEquals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId(), signer.getEncryptionAlgOID());
        assertEquals(cert.getCertificate(), SMIME.createSignedContent(new ByteArrayInputStream(bytes(pss)))
            .verify().getCertificate());

        // A multipart signed as content must still hold both of its parts after re-reading from
        // the vendor object.
        SignedContent multi = SMIME.createSignedContent(EXPLICIT);
        MimeMultipart mm = SMIME.createMultipart();
        mm.addBodyPart(SMIME.createBodyPart(new InternetHeaders(), "first".getBytes()));
        mm.addBodyPart(SMIME.createBodyPart(new InternetHeaders(), "second".getBytes()));
        multi.setContent(mm);
        multi.sign(signerId, SHA256);
        MimeMultipart back = (MimeMultipart) SMIME.createSignedContent(multi.getVendorSignedObject()).getContent();
        assertEquals(2, back.getCount());
    }

    @Test
    public void verifySignedOutput() throws Exception {
        // Each mode is signed, sent as bytes and parsed back; the content, the single certificate
        // and a 32-byte SHA-256 digest must survive.
        for (int mode : new int[] { EXPLICIT, IMPLICIT }) {
            SignedContent signed = sign(mode, SHA256, null);
            SignedContent sc = SMIME.createSignedContent(new ByteArrayInputStream(bytes(signed)));
            assertEquals(cert.getCertificate(), sc.verify().getCertificate());
            sc.verify(cert);
            assertEquals("hello SHA256", sc.getContent());
            Cert[] certs = sc.getCertificates();
            assertEquals(1, certs.length);
            assertEquals(cert.getCertificate(), certs[0].getCertificate());
            assertEquals(32, sc.getMessageDigest(cert).length);
        }
        // a caller reading the multipart/signed body alone
        SignedContent signed = sign(EXPLICIT, SHA512, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signed.output(out, null);
        // Only the multipart body and its content type are given, with no outer message headers.
        SignedContent sc = SMIME.createSignedContent(
            new MimeMultipart(new ByteArrayDataSource(out.toByteArray(), signed.getContentType())));
        assertEquals(cert.getCertificate(), sc.verify().getCertificate());
        ByteArrayOutputStream signedPart = new ByteArrayOutputStream();
        ((MimeMultipart) sc.getVendorSignedObject()).getBodyPart(0).writeTo(signedPart);
        assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(signedPart.toByteArray()),
            sc.getMessageDigest(cert));
    }

    @Test
    public void opaqueSignatureWrittenOutAndSent() throws Exception {
        SignedContent signed = sign(IMPLICIT, SHA256, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written with base64 encoding and then parsed as a bare part, and also sent through the
        // data handler in a message.
        signed.output(out, "base64");
        assertEquals(cert.getCertificate(), SMIME.createSignedContent(part(out.toByteArray())).verify().getCertificate());
        SignedContent sent = SMIME.createSignedContent(new ByteArrayInputStream(bytes(signed.getDataHandler())));
        assertEquals(cert.getCertificate(), sent.verify().getCertificate());
        assertEquals("hello SHA256", sent.getContent());
    }

    @Test
    public void tamperedMessageFailsToVerify() throws Exception {
        // One character of the clear text changes while the detached signature stays the same, so
        // the digest no longer matches.
        String tampered = new String(bytes(sign(EXPLICIT, SHA256, null))).replace("hello SHA256", "hello SHA257");
        SignedContent sc = SMIME.createSignedContent(new ByteArrayInputStream(tampered.getBytes()));
        try {
            sc.verify();
            fail("tampered message verified");
        } catch (AXSecurityException expected) {
        }
        try {
            sc.verify(cert);
            fail("tampered message verified");
        } catch (AXSecurityException expected) {
        }
        try {
            // An unaltered message must still fail when verified against a certificate other than
            // the signer's.
            SMIME.createSignedContent(new ByteArrayInputStream(bytes(sign(EXPLICIT, SHA256, null))))
                .verify(other.certs()[0]);
            fail("verified with a certificate that did not sign");
        } catch (AXSecurityException expected) {
        }
    }

    /** Compressed content that SmimeContent signs opaquely, written out and verified by another. */
    @Test
    public void compressedContentSignedAndVerified() throws Exception {
        SmimeContent sc = new SmimeContent(IMPLICIT);
        sc.setContent("squeezed and signed", "text/plain");
        sc.sign(signerId, SHA256);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sc.output(out, null);
        // A second SmimeContent reads the written bytes as a part, and the SignedContent reader
        // must report the same digest for cert.
        SmimeContent back = new SmimeContent(IMPLICIT);
        back.setContent(part(out.toByteArray()));
        back.verify(cert);
        SignedContent same = SMIME.createSignedContent(part(out.toByteArray()));
        same.verify();
        assertArrayEquals(same.getMessageDigest(cert), back.getMessageDigest(cert));
        try {
            back.verify(other.certs()[0]);
            fail("verified with a certificate that did not sign");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void encryptAndDecrypt() throws Exception {
        // The flags select the content cipher, and the last one adds OAEP with SHA-256; odd
        // indexes encrypt with the certificate array and even ones with a single certificate.
        int[] algorithms = { AES_128_CBC, AES_256_CBC, DES3_EDE_CBC, AES_128_CBC | MASK_OAEP | MASK_SHA256 };
        for (int i = 0; i < algorithms.length; i++) {
            String text = "secret " + algorithms[i];
            MimeBodyPart part = part(encrypted(text, algorithms[i], i % 2 == 1));
            // Each message is decrypted four ways: by identity and by encryption key, both through
            // the facade and through an EncryptedContent.
            assertEquals(text, text(SMIME.decrypt(part, id)));
            assertEquals(text, text(SMIME.decrypt(part, id.getEncryptionKey())));
            assertEquals(text, text(SMIME.createEncryptedContent(part).decrypt(id)));
            assertEquals(text, text(SMIME.createEncryptedContent(part).decrypt(id.getEncryptionKey())));
        }
    }

    @Test
    public void wrongKeyFailsToDecrypt() throws Exception {
        // OAEP, so that no other key unwraps a content key by chance
        MimeBodyPart part = part(encrypted("for user only", AES_256_CBC | MASK_OAEP, false));
        try {
            SMIME.decrypt(part, otherId);
            fail("decrypted with another identity");
        } catch (AXSecurityException expected) {
        }
        try {
            SMIME.decrypt(part, otherId.getEncryptionKey());
            fail("decrypted with another key");
        } catch (AXSecurityException expected) {
        }
        try {
            SMIME.createEncryptedContent(part).decrypt(otherId);
            fail("decrypted with an identity that is no recipient");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void encryptForEachRecipientOnly() throws Exception {
        Cert[] both = { other.certs()[0], user.certs()[0] };
        int oaep = AES_128_CBC | MASK_OAEP;
        // The same checks run on content made by the facade and on SMIMEEncryptedContent made
        // directly; each object is reused for a second message.
        for (EncryptedContent ec : new EncryptedContent[] { SMIME.createEncryptedContent(), new SMIMEEncryptedContent() }) {
            ec.setContent("for both", "text/plain");
            // each recipient reads it, by its key alone too, whichever recipient info comes first
            MimeBodyPart part = part(bytes((MimeBodyPart) ec.encrypt(both, oaep)));
            for (Identity reader : new Identity[] { id, otherId }) {
                assertEquals("for both", text(SMIME.decrypt(part, reader)));
                assertEquals("for both", text(SMIME.decrypt(part, reader.getEncryptionKey())));
                assertEquals("for both", text(ec.decrypt(reader.getEncryptionKey())));
            }
            // a later message is for its own recipients, not for those of earlier ones
            MimeBodyPart later = part(bytes((MimeBodyPart) ec.encrypt(other.certs()[0], oaep)));
            try {
                SMIME.decrypt(later, id);
                fail("decrypted by a recipient of an earlier message");
            } catch (AXSecurityException expected) {
            }
        }
    }

    @Test
    public void compressAndDecompress() throws Exception {
        CompressedContent cc = SMIME.createCompressedContent();
        // The content is compressed with a 7bit transfer encoding.
        cc.setContent(new ByteArrayInputStream("squeeze me".getBytes()), "text/plain", "7bit");
        // from the encoded compressed data, and from a part that carries it
        CompressedContent fromStream = SMIME.createCompressedContent(cc.getContent());
        assertEquals("squeeze me", expanded(fromStream));
        MimeBodyPart part = SMIME.createBodyPart();
        part.setDataHandler(cc.getDataHandler());
        CompressedContent fromPart = SMIME.createCompressedContent(part);
        assertEquals("squeeze me", expanded(fromPart));
        // and from a message sent with the data handler
        assertEquals("squeeze me", expanded(SMIME.createCompressedContent(part(bytes(cc.getDataHandler())))));
        // bytes that are not compressed yet are compressed on the way in
        CompressedContent plain = SMIME.createCompressedContent(new ByteArrayInputStream("not yet".getBytes()));
        assertEquals("not yet", new String(((InputStream) plain.getContent()).readAllBytes()));
    }

    @Test
    public void recognisesEachKindOfOutput() throws Exception {
        // One sample of each kind (signed, encrypted, compressed, plain), each built from sent
        // bytes as a receiver would see it.
        SignedContent signed = sign(EXPLICIT, SHA256, null);
        MimeBodyPart signedPart = part(bytes(signed));
        MimeBodyPart encrypted = part(encrypted("hidden", AES_128_CBC, false));
        MimeBodyPart compressed = compressed("small");
        CompressedContent cc = SMIME.createCompressedContent(compressed);
        MimeBodyPart plain = part(bytes(new DataHandler("plain", "text/plain")));

        assertTrue(SMIME.isSigned(signed.getVendorSignedObject()));
        assertTrue(SMIME.isSigned(signedPart));
        assertTrue(SMIME.isSigned(part(bytes(sign(IMPLICIT, SHA256, null)))));
        assertTrue(SMIME.isEncrypted(encrypted));
        assertTrue(SMIME.isEncrypted(SMIME.createEncryptedContent(encrypted)));
        assertTrue(SMIME.isCompressed(cc));
        assertTrue(SMIME.isCompressed(compressed));
        // Each test must be true only for its own kind and false for the other three, including
        // the plain part.
        for (Object o : new Object[] { signedPart, encrypted, compressed, plain }) {
            assertEquals(o == signedPart, SMIME.isSigned(o));
            assertEquals(o == encrypted, SMIME.isEncrypted(o));
            assertEquals(o == compressed, SMIME.isCompressed(o));
        }
    }

    @Test
    public void multipartsAndBodyParts() throws Exception {
        // With no subtype, the multipart defaults to mixed.
        assertTrue(SMIME.createMultipart().getContentType().startsWith("multipart/mixed"));
        assertTrue(SMIME.createMultipart("alternative").getContentType().startsWith("multipart/alternative"));
        // A new body part carries no headers at all.
        assertFalse(SMIME.createBodyPart().getAllHeaders().hasMoreElements());
        InternetHeaders headers = new InternetHeaders();
        headers.addHeader("Content-Type", "text/plain");
        headers.addHeader("Content-ID", "<part1>");
        // The headers given are kept, so Content-ID reads back, and the Content-Type makes the
        // body come back as a String.
        MimeBodyPart part = SMIME.createBodyPart(headers, "body text".getBytes());
        assertEquals("<part1>", part.getContentID());
        assertEquals("body text", part.getContent());
    }

    @Test
    public void registeredHandlersGiveTheLibrarysContent() throws Exception {
        // Each registered handler class must load and implement DataContentHandler; a type the
        // library does not handle, such as text/plain, has no handler and gives null.
        for (int i = 0; i < SMIMESupport_bcfips.dataHandlers.length; i += 2) {
            String handler = SMIME.getContentHandler(SMIMESupport_bcfips.dataHandlers[i]);
            assertTrue(DataContentHandler.class.isAssignableFrom(Class.forName(handler)));
        }
        assertNull(SMIME.getContentHandler("text/plain"));

        byte[] enveloped = encrypted("handled", AES_128_CBC, false);
        // Through the registered handler, getContent on an enveloped part yields an
        // EncryptedContent that decrypts; the older x-pkcs7-mime type must work as well.
        assertEquals("handled", text(((EncryptedContent) part(enveloped).getContent()).decrypt(id)));
        MimeBodyPart x = part(enveloped);
        x.setHeader("Content-Type", "application/x-pkcs7-mime; smime-type=enveloped-data");
        assertEquals("handled", text(((EncryptedContent) x.getContent()).decrypt(id)));

        MimeBodyPart compressed = compressed("packed");
        // The compressed part's own content and the facade must both expand to the same text.
        assertEquals("packed", expanded((CompressedContent) compressed.getContent()));
        assertEquals("packed", expanded(SMIME.createCompressedContent(compressed)));

        // a signed content object goes out through the pkcs7-mime handler with its signature
        SignedContent opaque = sign(IMPLICIT, SHA256, null);
        // The data handler wraps the signed content object itself, so the handler must write both
        // the content and the signature for the message to verify.
        DataHandler dh = new DataHandler(opaque, opaque.getContentType());
        assertEquals(cert.getCertificate(), SMIME.createSignedContent(part(bytes(dh))).verify().getCertificate());
    }
}
