/*
 * Starts TIBCOSecurity with the ibm vendor once for the class. It checks that the provider, the
 * random source, PKCS12 identities, PKCS7 trusted-certificate sets and rename/undo all go through
 * the ibm classes. init changes the process-wide vendor, so every test here relies on start()
 * having run first.
 */
package com.tibco.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.impl.ibm.IbmIdentity;
import com.tibco.security.providers.SecurityVendor_ibm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ibm vendor on the IBM SDK stand-ins (run in a JVM of its own): start, identities, trusted
 * certificates and password encryption.
 */
public class IbmVendorTest {

    static final char[] PW = "secret".toCharArray();
    static TestPki.Entity ca, user;

    @BeforeClass
    public static void start() throws Exception {
        // init comes before the PKI is built, so the factories used in the tests create ibm
        // objects.
        TIBCOSecurity.init("ibm");
        ca = TestPki.ca("IBM CA");
        user = TestPki.issue(ca, "ibm user");
    }

    @Test
    public void vendorStarts() throws Exception {
        assertEquals("ibm", TIBCOSecurity.getVendor());
        assertTrue(SecurityConfig.getInstance() instanceof SecurityVendor_ibm);
        assertEquals("IBMJCE", SecurityConfig.getInstance().getProvider().getName());
        assertEquals("IBMSecureRandom", TIBCOSecurity.getSecureRandom().getAlgorithm());
        // Two draws of 16 bytes must differ, or the generator would be returning fixed data.
        byte[] a = new byte[16], b = new byte[16];
        TIBCOSecurity.getSecureRandom().nextBytes(a);
        TIBCOSecurity.getSecureRandom().nextBytes(b);
        assertNotEquals(Arrays.toString(a), Arrays.toString(b));
    }

    @Test
    public void pkcs12IdentityExportsAndReimports() throws Exception {
        Identity id = IdentityFactory.createIdentity(new ByteArrayInputStream(user.pkcs12(PW)), "PKCS12", PW);
        assertTrue(id instanceof IbmIdentity);
        // The identity is backed by a key store of type PKCS12KS, and the same private key serves
        // for both signing and encryption.
        assertEquals("PKCS12KS", ((IbmIdentity) id).getKeyStore().getType());
        assertEquals(user.keys.getPrivate(), id.getSigningKey().getPrivateKey());
        assertEquals(user.keys.getPrivate(), id.getEncryptionKey().getPrivateKey());
        Cert[] chain = id.getSigningCertChain();
        assertEquals(user.cert(), chain[0].getCertificate());
        assertEquals(ca.cert(), chain[1].getCertificate());
        // The encryption chain also holds the user certificate and then the CA.
        assertEquals(2, id.getEncryptionCertChain().length);

        char[] pw2 = "exported".toCharArray();
        // Exported under a new password, the store opens with that password, and the old one must
        // then fail.
        byte[] p12 = id.export(Identity.EXPORT_FORMAT_PKCS_12, pw2);
        Identity back = IdentityFactory.createIdentity(new ByteArrayInputStream(p12), "PKCS12", pw2);
        assertEquals(user.keys.getPrivate(), back.getSigningKey().getPrivateKey());
        assertEquals(ca.cert(), back.getSigningCertChain()[1].getCertificate());
        try {
            IdentityFactory.createIdentity(new ByteArrayInputStream(p12), "PKCS12", PW);
            fail("wrong password accepted");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void trustedCertsAsPkcs7() throws Exception {
        TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(new X509Certificate[] {ca.cert(), user.cert()});
        assertTrue(tc instanceof com.tibco.security.impl.ibm.TrustedCertsImpl);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tc.write(out, TrustedCertsFactory.PKCS7);
        // the JDK reads what was written, and so does the vendor
        assertEquals(2, CertUtils.streamToCerts(new ByteArrayInputStream(out.toByteArray())).length);
        // With a null format the factory still reads the PKCS7. The sets are compared ignoring
        // order.
        TrustedCerts read = TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(out.toByteArray()), null);
        HashSet<X509Certificate> certs = new HashSet<>();
        for (Cert c : read.getCertificateList())
            certs.add(c.getCertificate());
        assertEquals(new HashSet<>(Arrays.asList(ca.cert(), user.cert())), certs);
        // The user certificate is looked up by its subject DN name string.
        assertEquals(user.cert(), read.getUserCertificate(user.cert().getSubjectDN().getName()).getCertificate());

        // A PKCS7 ContentInfo of type data, holding 3 zero bytes, is not SignedData and must be
        // refused.
        byte[] data = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(new byte[3])).getEncoded();
        try {
            TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(data), null);
            fail("PKCS#7 data taken for SignedData");
        } catch (AXSecurityException expected) {
        }
        try {
            // This trusted set writes only PKCS7, so asking for "PEM" throws.
            tc.write(out, "PEM");
            fail("PEM written");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void renameAndUndoWithTheSameKey() throws Exception {
        byte[] aes = Crypto.generateKey(Crypto.AES_128_CBC_ALGORITHM);
        byte[] des = Crypto.generateKey(Crypto.DES_ECB_ALGORITHM);
        byte[] des3 = Crypto.generateKey(Crypto.DES3_ECB_ALGORITHM);
        byte[] des3cbc = Crypto.generateKey(Crypto.DES3_CBC_ALGORITHM);
        assertEquals(16, aes.length);
        assertEquals(8, des.length);
        assertEquals(24, des3.length);
        assertEquals(24, des3cbc.length);
        // The array is indexed by algorithm code. Codes 2 and 3 both use the 24-byte des3 key.
        byte[][] keys = {aes, des, des3, des3, des3cbc};
        char[] pw = "p\u00e4ssw\u00f6rd".toCharArray();
        for (int alg = 0; alg <= 4; alg++) {
            byte[] key = keys[alg].clone();
            // Three rounds with one key array show it is not wiped between calls. The later check
            // confirms it still equals the original.
            for (int i = 0; i < 3; i++) {
                String enc = Crypto.rename(pw, alg, key);
                assertArrayEquals("algorithm " + alg, pw, Crypto.undo(enc, alg, key));
            }
            assertArrayEquals(keys[alg], key);
        }
        try {
            Crypto.generateKey(Crypto.PBE_DES3_CBC_SHA1_ALGORITHM);
            fail("key made for PBE");
        } catch (AXSecurityException expected) {
        }
        String enc = Crypto.rename(pw, 4, des3);
        byte[] other = des3.clone();
        // One bit of byte 5 is flipped. undo must then throw or return text other than the
        // password.
        other[5] ^= 0x10;
        try {
            assertNotEquals(new String(pw), new String(Crypto.undo(enc, 4, other)));
        } catch (AXSecurityException expected) {
        }
    }
}
