/*
 * Exercises password-shrouded private keys, protected byte arrays and string buffers at each
 * sensitivity level, and DN attribute handling. Each test builds objects through the library
 * factories and checks round trips, equality, that clones survive wipe, and what reads do after
 * wipe.
 */
package com.tibco.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Shrouded keys, protected bytes and strings, and DN of the j2se vendor.
 */
public class SecretsTest {

    @Test
    public void shroudedKeyOpensOnlyWithItsPassword() throws Exception {
        KeyPair kp = TestPki.keyPair("RSA");
        // The key is shrouded with password "pw" and the int argument 2, serialised with getBytes
        // and parsed again from a stream, so the byte form is tested and not just the in-memory
        // object.
        ShroudedPK spk = PKFactory.createShroudedPK(PKFactory.createPK(kp.getPrivate()), "pw".toCharArray(), 2);
        ShroudedPK read = PKFactory.createShroudedPK(new ByteArrayInputStream(spk.getBytes()));
        assertEquals(kp.getPrivate(), read.getPrivateKey("pw".toCharArray()).getPrivateKey());
        try {
            // A different password must raise AXSecurityException rather than return some other
            // key.
            read.getPrivateKey("wrong".toCharArray());
            fail("wrong password accepted");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void protectedBytes() throws Exception {
        byte[] data = "some secret".getBytes("UTF-8");
        // Runs the same checks for every sensitivity from BASE up to HIGH inclusive.
        for (int sensitivity = EncryptedByteArray.BASE; sensitivity <= EncryptedByteArray.HIGH; sensitivity++) {
            EncryptedByteArray eba = EncryptedByteArrayFactory.getInstace(data, sensitivity);
            assertEquals(sensitivity, eba.getSensitivity());
            assertArrayEquals(data, eba.getByteArray());
            EncryptedByteArray copy = (EncryptedByteArray) eba.clone();
            assertEquals(eba, copy);
            // An instance read from a stream of the same bytes at the same sensitivity must be
            // equal, so equals compares content rather than identity.
            assertEquals(eba, EncryptedByteArrayFactory.getInstance(new ByteArrayInputStream(data), sensitivity));
            assertNotEquals(eba, EncryptedByteArrayFactory.getInstace("other".getBytes("UTF-8"), sensitivity));
            eba.wipe();
            try {
                eba.getByteArray();
                fail("wiped data readable");
            } catch (AXSecurityException expected) {
            }
            assertArrayEquals(data, copy.getByteArray());
        }
    }

    @Test
    public void protectedStrings() throws Exception {
        for (int sensitivity = EncryptedStringBuffer.BASE; sensitivity <= EncryptedStringBuffer.HIGH; sensitivity++) {
            StringBuffer sb = new StringBuffer("p\u00e4ssword");
            EncryptedStringBuffer esb = EncryptedStringBufferFactory.getInstance(sb, sensitivity);
            // The factory empties the StringBuffer it was given, leaving length 0.
            assertEquals("wiped", 0, sb.length());
            assertEquals("p\u00e4ssword", esb.toString());
            assertEquals(sensitivity, esb.getSensitivity());
            assertArrayEquals("p\u00e4ssword".toCharArray(), esb.toCharArray());
            assertArrayEquals("p\u00e4ssword".getBytes("UTF-8"), esb.toByteArray("UTF-8"));
            assertArrayEquals("p\u00e4ssword".getBytes("UTF-8"), esb.toEncryptedByteArray("UTF-8").getByteArray());
            // In the ASCII form the non-ASCII a-umlaut comes out as '?', as the expected bytes
            // show.
            assertArrayEquals("p?ssword".getBytes("US-ASCII"), esb.toASCIIByteArray());
            EncryptedStringBuffer same = EncryptedStringBufferFactory.getInstance("p\u00e4ssword".toCharArray(), sensitivity);
            assertEquals(esb, same);
            assertEquals(esb, esb.clone());
            // The one-argument factory is used here, and different content must never compare
            // equal.
            assertFalse(esb.equals(EncryptedStringBufferFactory.getInstance("other".toCharArray())));
            esb.wipe();
            // After wipe, toString returns null, not an empty string.
            assertEquals(null, esb.toString());
        }
    }

    @Test
    public void dnAttributes() {
        Map<String, String> data = new HashMap<String, String>();
        data.put(DN.CN, "user");
        data.put("EMAIL", "user@example.com");
        DN dn = new DN(data);
        // The value put under the plain key "EMAIL" is found both through DN.EMAIL and through the
        // literal name.
        assertEquals("user@example.com", dn.getAttributeValue(DN.EMAIL));
        assertEquals("user@example.com", dn.getAttributeValue("EMAIL"));
        // The copy starts equal with the same hash, and setting O on it leaves the original
        // unchanged, so the copy does not share its attribute map.
        DN copy = new DN(dn);
        assertEquals(dn, copy);
        assertEquals(dn.hashCode(), copy.hashCode());
        copy.setAttributeValue(DN.O, "Org, Inc");
        assertNotEquals(dn, copy);
        assertEquals("Org, Inc", copy.getAttributeValue(DN.O));
        // toString wraps values in quotes and escapes the comma with a backslash: Org, Inc becomes
        // "Org\, Inc".
        assertTrue(copy.toString().contains("O=\"Org\\, Inc\""));
        assertTrue(copy.toString().contains("CN=\"user\""));
    }
}
