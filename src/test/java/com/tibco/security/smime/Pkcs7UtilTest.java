/*
 * Round-trips detached PKCS#7 signatures and enveloped data through SMIME.getPKCS7Util() in a
 * single test. A CA issues a signer and a recipient. Data signed by the signer is verified against
 * DATA and checked by digest; data encrypted for the recipient is decrypted with the recipient's
 * identity. Algorithm names and flags such as SHA256, RSAPSS, AES_256_CBC and MASK_OAEP come from
 * implementing SMIMEConstants.
 */
package com.tibco.security.smime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.junit.Test;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.security.TestPki;

/**
 * Detached PKCS#7 signatures and enveloped data through SMIME.getPKCS7Util().
 */
public class Pkcs7UtilTest implements SMIMEConstants {

    static final char[] PW = "secret".toCharArray();
    /**
     * Its text is searched for in the ciphertext to show that encryption hid it.
     */
    static final byte[] DATA = "pkcs7 data".getBytes();

    /**
     * Each call gives a fresh stream, since every util call consumes the stream it is given.
     */
    static InputStream in(byte[] b) {
        return new ByteArrayInputStream(b);
    }

    @Test
    public void signVerifyEncryptDecrypt() throws Exception {
        TestPki.Entity ca = TestPki.ca("PKCS7 CA");
        // BC-FIPS keeps signing and decrypting keys apart
        Identity signer = TestPki.issue(ca, "signer").identity(PW);
        TestPki.Entity recipient = TestPki.issue(ca, "recipient");
        Identity id = recipient.identity(PW);
        Cert[] chain = signer.getSigningCertChain();
        PKCS7Util util = SMIME.getPKCS7Util();

        // The signature is detached, so each verify call gets DATA again as a separate stream.
        byte[] sig = util.signData(in(DATA), chain, signer.getSigningKey(), null, SHA256);
        Cert[] signers = util.verify(in(sig), in(DATA));
        assertEquals(1, signers.length);
        assertEquals(chain[0].getCertificate(), signers[0].getCertificate());
        util.verify(in(sig), in(DATA), chain[0]);
        // Signing used SHA256, so the digest of signer 0 must equal SHA-256 over DATA.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA),
            util.getSignedMessageDigest(in(DATA), in(sig), 0, chain[0]));

        ByteArrayOutputStream pss = new ByteArrayOutputStream();
        // An RSA-PSS signature with SHA-512, written to a stream instead of returned.
        util.signDataToStream(in(DATA), chain, signer.getSigningKey(), RSAPSS, SHA512, pss);
        util.verify(in(pss.toByteArray()), in(DATA), chain[0]);
        try {
            util.verify(in(pss.toByteArray()), in("other data".getBytes()));
            fail("signature verified over other data");
        } catch (AXSecurityException expected) {
        }

        byte[] enc = util.encrypt(in(DATA), recipient.certs(), null, AES_256_CBC);
        assertFalse(new String(enc).contains("pkcs7 data"));
        assertArrayEquals(DATA, util.decrypt(in(enc), id));
        ByteArrayOutputStream oaep = new ByteArrayOutputStream();
        // Algorithm and mask flags combine by bitwise OR: here triple DES content with OAEP key
        // transport using SHA-256.
        util.encryptToStream(in(DATA), recipient.certs(), null, DES3_EDE_CBC | MASK_OAEP | MASK_SHA256, oaep);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        util.decryptToStream(in(oaep.toByteArray()), id, plain);
        assertArrayEquals(DATA, plain.toByteArray());
        // each certificate given is a recipient, not only the first
        byte[] both = util.encrypt(in(DATA), new Cert[] { chain[0], recipient.certs()[0] }, null, AES_256_CBC | MASK_OAEP);
        assertArrayEquals(DATA, util.decrypt(in(both), id));
        // an identity the data was not encrypted for gets nothing
        assertEquals(0, util.decrypt(in(enc), signer).length);
    }
}
