/*
 * Checks Hasher's password digests: the default SHA-1 form wrapped in TibHash1 tags, the MD5 form,
 * compareHash, and generateHash for iterated SHA-2 and PBKDF2. It recomputes digests with
 * MessageDigest and SecretKeyFactory to pin down the exact byte layouts. It also covers passwords
 * given in "#!!" form, which compareHash turns back into text first, using keys set in
 * KeyDerivation. Those keys are thread-wide and global state, so the test clears them in a finally
 * block.
 */
package com.tibco.security;

import static org.junit.Assert.*;

import com.tibco.security.dyn.impl.KeyDerivation;
import com.tibco.security.impl.certs.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HasherTest {
    /**
     * The umlauts make the choice between UTF-8 and UTF-16 bytes matter in the recomputed digests.
     */
    private static final String PW = "pässwörd-1";

    @Test
    public void hashDigestFormsAndWrapping() throws Exception {
        String sha = Hasher.getHashDigest(PW);
        assertTrue(sha.startsWith(Hasher.TIB_HASH_PREFIX) && sha.endsWith("</TibHash1>"));
        assertTrue(Hasher.hasHashPrefix(sha) && Hasher.isXMLHashString(sha) && Hasher.isValidHashString(sha));
        // extractDigest strips the tag wrapping, and on a bare digest it returns the text
        // unchanged.
        String digest = Hasher.extractDigest(sha);
        // A 20-byte SHA-1 digest plus a 2-byte salt is 22 bytes, which Base64 encodes as 32
        // characters including "==" padding.
        assertEquals(32, digest.length());
        assertTrue(Hasher.isValidHashString(digest) && !Hasher.isXMLHashString(digest) && !Hasher.hasHashPrefix(digest));
        assertEquals(digest, Hasher.extractDigest(digest));
        // base64 of SHA-1(UTF-8 text, salt) followed by the 2-byte salt
        byte[] raw = Base64.decode(digest);
        // The salt is bytes 20-21 of the decoded value and is hashed after the password bytes. The
        // result must equal bytes 0-19.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(PW.getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(md.digest(Arrays.copyOfRange(raw, 20, 22)), Arrays.copyOf(raw, 20));

        String md5 = Hasher.extractDigest(Hasher.getHashDigest(PW, Hasher.MD5_ALGORITHM));
        // The MD5 form is 4 hex digits, a colon, then 32 hex digits.
        assertTrue(md5.matches("[0-9a-fA-F]{4}:[0-9a-fA-F]{32}") && Hasher.isValidHashString(md5));

        // null, a 33-character digest and an MD5 form whose colon is replaced are all invalid.
        assertFalse(Hasher.isValidHashString(null) || Hasher.isValidHashString(digest + "A")
                || Hasher.isValidHashString(md5.replace(':', 'g')));
        // isXMLHashString refuses text without the prefix and a too-short string. hasHashPrefix
        // refuses the bare prefix with nothing after it, and null.
        assertFalse(Hasher.isXMLHashString(digest + digest + "</TibHash1>") || Hasher.isXMLHashString("short"));
        assertFalse(Hasher.hasHashPrefix(Hasher.TIB_HASH_PREFIX) || Hasher.hasHashPrefix(null));
    }

    @Test
    public void compareHashRightWrongAndRefused() throws Exception {
        // Three forms are tried: the default from chars, MD5, and generateHash with SHA-1 and a
        // random salt. Each must match both wrapped and bare.
        for (String hash : new String[] { Hasher.getHashDigest(PW.toCharArray()),
                Hasher.getHashDigest(PW, Hasher.MD5_ALGORITHM), Hasher.generateHash(PW, Hasher.SHA1_ALGORITHM, new SecureRandom()) }) {
            assertTrue(hash, Hasher.compareHash(PW, hash));
            assertTrue(hash, Hasher.compareHash(PW, Hasher.extractDigest(hash)));
            assertFalse(hash, Hasher.compareHash(PW + "x", hash));
            // A null password gives false, while a null or malformed hash throws.
            assertFalse(hash, Hasher.compareHash(null, hash));
        }
        for (String bad : new String[] { null, "not a hash" }) {
            try {
                Hasher.compareHash(PW, bad);
                fail(bad);
            } catch (AXSecurityException expected) {
            }
        }
    }

    @Test
    public void encryptedPasswordIsDecryptedFirst() throws Exception {
        String hash = Hasher.getHashDigest(PW);
        // the dyn encryptors' form: "#!!" and PBE under the application (thread) or global key
        byte[] key = "app-secret".getBytes("UTF-16");
        // The "#!!" mark tells compareHash that the rest must be undone before hashing.
        String encrypted = "#!!" + Crypto.rename(PW.toCharArray(), Crypto.PBE_DES3_CBC_SHA1_ALGORITHM, key);
        // With no key set, compareHash can't undo the value and throws.
        try {
            Hasher.compareHash(encrypted, hash);
            fail("no key started");
        } catch (AXSecurityException expected) {
        }
        // The thread key is right and the global key is wrong, so success shows the thread key is
        // used. After the thread key is cleared, the right global key alone must work.
        KeyDerivation.setThreadKey(new SecretKeySpec(key, "AES"));
        KeyDerivation.setGlobalKey(new SecretKeySpec("other".getBytes("UTF-16"), "AES"));
        try {
            assertTrue(Hasher.compareHash(encrypted, hash)); // the thread's key comes first
            KeyDerivation.setThreadKey(null);
            KeyDerivation.setGlobalKey(new SecretKeySpec(key, "AES"));
            assertTrue(Hasher.compareHash(encrypted, hash));
        } finally {
            // Both keys are cleared so later tests start with none set.
            KeyDerivation.setThreadKey(null);
            KeyDerivation.setGlobalKey(null);
        }
        // the locally derived form: a version byte and AES under the host-derived key
        String local = "#!!" + Base64.encode(KeyDerivation.protectBytes(PW.getBytes("UTF-16BE")));
        // The locally derived "#!!" value must match the same hash as the plain password.
        assertTrue(Hasher.compareHash(local, hash));
        // generateHash must give the same bytes for the "#!!" string as for the plain characters,
        // here with 3 rounds of SHA-256 and salt {1, 2}.
        assertArrayEquals(Hasher.generateHash(3, new byte[] { 1, 2 }, Hasher.SHA256, PW.toCharArray()),
                Hasher.generateHash(3, new byte[] { 1, 2 }, Hasher.SHA256, local));
    }

    @Test
    public void generateHashDigestAndPbkdf2() throws Exception {
        byte[] salt = { 7, 8, 9, 10 };
        byte[] pp = PW.getBytes(StandardCharsets.UTF_8);
        for (String alg : new String[] { Hasher.SHA256, Hasher.SHA384, Hasher.SHA512 }) {
            // Two rounds are recomputed by hand: h1 = H(pw, salt), then h2 = H(pw, salt, h1).
            MessageDigest md = MessageDigest.getInstance(alg);
            md.update(pp);
            byte[] first = md.digest(salt);
            md.update(pp);
            md.update(salt);
            char[] pw = PW.toCharArray();
            assertArrayEquals(alg, md.digest(first), Hasher.generateHash(2, salt, alg, pw));
            // generateHash wipes the char array it is given, so a caller can't use it again.
            assertEquals(0, pw[0]); // wiped
        }
        for (String sha : new String[] { "SHA1", "SHA256", "SHA384", "SHA512" }) {
            String alg = "PBKDF2WithHmac" + sha;
            // The key length in bits equals the digest length. For example, SHA256 becomes
            // "SHA-256", which gives 32 bytes, so 256 bits.
            int bits = 8 * MessageDigest.getInstance(sha.replace("SHA", "SHA-")).getDigestLength();
            byte[] jdk = SecretKeyFactory.getInstance(alg)
                    .generateSecret(new PBEKeySpec(PW.toCharArray(), salt, 1000, bits)).getEncoded();
            // With 1000 iterations, generateHash must match the JDK's PBKDF2 output.
            assertArrayEquals(alg, jdk, Hasher.generateHash(1000, salt, alg, PW.toCharArray()));
            // the String form carries the characters as Base64 of UTF-16BE
            assertArrayEquals(alg, jdk, Hasher.generateHash(1000, salt, alg, Base64.encode(PW.getBytes("UTF-16BE"))));
        }
        // An iteration count of 0 and an unknown digest name throw IllegalArgumentException, not
        // AXSecurityException.
        for (Object[] bad : new Object[][] { { 0, Hasher.SHA256 }, { 1, "SHA-999" } }) {
            try {
                Hasher.generateHash((Integer) bad[0], salt, (String) bad[1], PW.toCharArray());
                fail(bad[1].toString());
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
