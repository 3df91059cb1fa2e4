/*
 * Round-trips a password through Crypto.rename and Crypto.undo for algorithm codes 0 to 4 under
 * both the bcfips and j2se vendors. It switches the process-wide CryptoVendor with init and
 * restores the earlier vendor in a finally block. Values made by one vendor must be undone by the
 * other, and a wrong key or a wrong code must not give the password back. generateKey is checked
 * against fixed key lengths, and the Base64 helpers against the JDK encoder.
 */
package com.tibco.security;

import static org.junit.Assert.*;

import com.tibco.security.impl.certs.CryptoVendor;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;

public class CryptoTest {
    /**
     * The non-ASCII character checks that whole characters survive the round trip, not only ASCII
     * bytes.
     */
    private static final char[] PW = "pässword-1".toCharArray();

    /** A key for each algorithm 0-4; the PBE key (2) is a UTF-16 password. */
    private static byte[][] keys() throws Exception {
        SecureRandom r = new SecureRandom();
        // The lengths match those generateKey gives below: 16 bytes for code 0, 8 for code 1, and
        // 24 for codes 3 and 4. Code 2 takes a password-style key instead of random bytes.
        byte[][] k = { new byte[16], new byte[8], "pbe-key".getBytes("UTF-16"), new byte[24], new byte[24] };
        r.nextBytes(k[0]); r.nextBytes(k[1]); r.nextBytes(k[3]); r.nextBytes(k[4]);
        return k;
    }

    /**
     * Both a throw and a result other than PW count as refusal, since a wrong key may still yield
     * some output without an error.
     */
    private static void assertNotUndone(String renamed, int alg, byte[] key) {
        try {
            assertFalse(Arrays.equals(PW, Crypto.undo(renamed, alg, key)));
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void renameUndoBothVendorsEachAlgorithm() throws Exception {
        byte[][] k = keys();
        // Keeps the current vendor's name without the "CryptoVendorImpl_" prefix, so the finally
        // block can init it again.
        String before = CryptoVendor.getInstance().getClass().getSimpleName().substring("CryptoVendorImpl_".length());
        String[][] renamed = new String[2][5];
        String[] vendors = { "bcfips", "j2se" };
        try {
            for (int v = 0; v < 2; v++) {
                CryptoVendor.init(vendors[v]);
                assertEquals("CryptoVendorImpl_" + vendors[v], CryptoVendor.getInstance().getClass().getSimpleName());
                for (int alg = 0; alg < 5; alg++) {
                    // Each algorithm gets a clone, so a wipe done by the vendor would show up as a
                    // difference from k[alg].
                    byte[] key = k[alg].clone();
                    renamed[v][alg] = Crypto.rename(PW, alg, key);
                    assertArrayEquals(PW, Crypto.undo(renamed[v][alg], alg, key));
                    // the same key array serves again: the vendor did not wipe it
                    assertArrayEquals(k[alg], key);
                    assertArrayEquals(PW, Crypto.undo(Crypto.rename(PW, alg, key), alg, key));
                    // Only the even codes 0, 2 and 4 must differ between two renames of the same
                    // input. Codes 1 and 3 may repeat.
                    if (alg % 2 == 0) { // a fresh IV or salt leads each value
                        assertNotEquals(renamed[v][alg], Crypto.rename(PW, alg, key));
                    }
                }
            }
            // a value renamed by one vendor is undone by the other
            for (int v = 0; v < 2; v++) {
                CryptoVendor.init(vendors[v]);
                for (int alg = 0; alg < 5; alg++) {
                    // Vendor v undoes what vendor 1-v made. For example, with v=0, bcfips undoes
                    // the values made under j2se.
                    assertArrayEquals(vendors[v] + " " + alg, PW, Crypto.undo(renamed[1 - v][alg], alg, k[alg]));
                    byte[] wrongKey = k[alg].clone();
                    wrongKey[wrongKey.length - 1] ^= 0x10; // not a DES parity bit
                    assertNotUndone(renamed[1 - v][alg], alg, wrongKey);
                    // A value is also tried under the next code with that code's own key, for
                    // example code 4's value as code 0, and must not undo.
                    assertNotUndone(renamed[1 - v][alg], (alg + 1) % 5, k[(alg + 1) % 5]);
                }
                try {
                    // Code 5 is outside 0-4 and must throw under each vendor.
                    Crypto.rename(PW, 5, k[0]);
                    fail("algorithm 5");
                } catch (AXSecurityException expected) {
                }
            }
        } finally {
            // Runs even when an assertion fails, so other tests see the vendor that was in use
            // before.
            CryptoVendor.init(before);
        }
    }

    @Test
    public void generateKeyAndBase64() throws Exception {
        // generateKey works with and without a caller's SecureRandom, and two AES keys must
        // differ.
        byte[] aes = Crypto.generateKey(Crypto.AES_128_CBC_ALGORITHM);
        byte[] des = Crypto.generateKey(Crypto.DES_ECB_ALGORITHM, new SecureRandom());
        byte[] des3 = Crypto.generateKey(Crypto.DES3_ECB_ALGORITHM, new SecureRandom());
        byte[] des3cbc = Crypto.generateKey(Crypto.DES3_CBC_ALGORITHM, new SecureRandom());
        assertEquals(16, aes.length);
        assertEquals(8, des.length);
        assertEquals(24, des3.length);
        assertEquals(24, des3cbc.length);
        assertFalse(Arrays.equals(aes, Crypto.generateKey(Crypto.AES_128_CBC_ALGORITHM)));
        assertArrayEquals(PW, Crypto.undo(Crypto.rename(PW, 0, aes), 0, aes));
        assertArrayEquals(PW, Crypto.undo(Crypto.rename(PW, 1, des), 1, des));
        // Code 4 undoes with both the DES3_ECB and the DES3_CBC key, since both are 24 bytes.
        assertArrayEquals(PW, Crypto.undo(Crypto.rename(PW, 4, des3), 4, des3));
        assertArrayEquals(PW, Crypto.undo(Crypto.rename(PW, 4, des3cbc), 4, des3cbc));
        try {
            // The PBE algorithm takes a password key, so generateKey refuses it.
            Crypto.generateKey(Crypto.PBE_DES3_CBC_SHA1_ALGORITHM);
            fail("no key generation for PBE");
        } catch (AXSecurityException expected) {
        }

        String b64 = Crypto.base64encode(aes);
        // base64encode must match the JDK's standard padded encoder, and base64decode must reverse
        // it.
        assertEquals(java.util.Base64.getEncoder().encodeToString(aes), b64);
        assertArrayEquals(aes, Crypto.base64decode(b64));
    }
}
