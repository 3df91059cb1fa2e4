/*
 * Tests the entrust61 vendor against a three-level test PKI that pki() builds once and every test
 * shares, with tests issuing their own extra keys where needed. The tests cover identity login and
 * PKCS#12 export, trusted-certificate files, chain verification, shrouded keys, protected bytes
 * and strings, Crypto rename and undo, and a TLS round trip. fails() wraps a Check lambda and
 * passes only when the lambda throws. talk() starts an SSLFactory server for an identity on a
 * loopback port and sends it one byte from a client. It returns the server certificate that the
 * client saw.
 */
package com.tibco.security.entrust61;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.Crypto;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedByteArrayFactory;
import com.tibco.security.EncryptedStringBufferFactory;
import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;
import com.tibco.security.PKFactory;
import com.tibco.security.ShroudedPK;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.TestPki;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.X509Verifier;
import com.tibco.security.impl.entrust61.EntrustIdentity;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.ssl.DefaultCertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The entrust61 vendor on the stand-ins for the Entrust toolkit and IAIK. It runs in a JVM of its
 * own, where no vendor is set and the stand-in Initializer makes entrust61 the default.
 */
public class Entrust61Test {

    /**
     * Password for the user's PKCS#12 file, the exports and the shrouded keys; the array is shared
     * by every test, so a call that cleared it would break the tests that run after it.
     */
    static final char[] PW = "secret".toCharArray();
    /**
     * root signs sub and sub signs user, so user.chain holds three certificates with the leaf
     * first, then sub, then root.
     */
    static TestPki.Entity root, sub, user;

    @BeforeClass
    public static void pki() throws Exception {
        // Built once for the whole class; sub is issued with the CA flag set so that it can sign
        // user.
        root = TestPki.ca("Entrust Root");
        sub = TestPki.issue(root, "Entrust Sub", true, -1, 365);
        user = TestPki.issue(sub, "Entrust User");
    }

    /**
     * Passes only when check throws an Exception; fail() throws an AssertionError, which is not an
     * Exception, so a check that returns normally escapes the empty catch and fails the test.
     */
    static void fails(String what, Check check) {
        try {
            check.run();
            fail(what);
        } catch (Exception expected) {
        }
    }

    /**
     * Lets a lambda throw checked exceptions, which Runnable.run cannot.
     */
    interface Check {
        void run() throws Exception;
    }

    @Test
    public void vendorStartsOnTheStandInsAndRefusesFipsMode() throws Exception {
        // No init call is made, so this is the vendor that the JVM starts with.
        assertEquals("entrust61", TIBCOSecurity.getVendor());
        assertEquals("Entrust", TIBCOSecurity.getSecureRandom().getProvider().getName());
        assertNotNull(Security.getProvider("IAIK"));
        assertNotNull(Security.getProvider("IAIK_JSSE"));
        // Asking for FIPS mode must throw, and the failed attempt must not leave FIPS mode
        // switched on.
        fails("FIPS mode accepted", () -> SecurityConfig.init("entrust61", null, true));
        assertFalse(SecurityConfig.getInstance().isFIPSMode());
    }

    @Test
    public void entrustProfileLogsInAndExportsAsPkcs12() throws Exception {
        // The user's PKCS#12 bytes are read as the Entrust type; the same private key then serves
        // as both the signing key and the encryption key.
        Identity id = IdentityFactory.createIdentity(new ByteArrayInputStream(user.pkcs12(PW)), "Entrust", PW);
        assertEquals(user.keys.getPrivate(), id.getSigningKey().getPrivateKey());
        assertEquals(user.keys.getPrivate(), id.getEncryptionKey().getPrivateKey());
        // Both chains must match user.chain position by position: leaf, sub, root.
        for (Cert[] chain : new Cert[][] { id.getSigningCertChain(), id.getEncryptionCertChain() }) {
            assertEquals(3, chain.length);
            for (int i = 0; i < 3; i++)
                assertEquals(user.chain[i], chain[i].getCertificate());
        }
        fails("wrong password accepted", () -> IdentityFactory.createIdentity(
            new ByteArrayInputStream(user.pkcs12(PW)), "Entrust", "wrong".toCharArray()));

        // each export under its own password, the login password last
        for (char[] pw2 : new char[][] { "other".toCharArray(), "third".toCharArray(), PW }) {
            // Each export is read back both as PKCS12 and as Entrust, with the password it was
            // exported under rather than the login password.
            byte[] p12 = id.export(Identity.EXPORT_FORMAT_PKCS_12, pw2);
            for (String type : new String[] { "PKCS12", "Entrust" }) {
                Identity back = IdentityFactory.createIdentity(new ByteArrayInputStream(p12), type, pw2);
                assertEquals(user.keys.getPrivate(), back.getSigningKey().getPrivateKey());
                assertEquals(user.cert(), back.getSigningCertificate().getCertificate());
                assertEquals(3, back.getSigningCertChain().length);
            }
        }
    }

    @Test
    public void pkcs12WithAChainForAnEncryptionOnlyKey() throws Throwable {
        // The key usage allows only key encipherment, so the key cannot sign.
        TestPki.Entity enc = TestPki.issue(sub, "Entrust Enc", KeyUsage.keyEncipherment);
        // The entity's own certificates are passed as the chain to build from.
        Identity id = IdentityFactory.createIdentity(new ByteArrayInputStream(enc.pkcs12(PW)), "PKCS12", PW, enc.certs());
        // A key that cannot sign yields an empty signing chain, while the encryption side still
        // carries the leaf.
        assertEquals(0, id.getSigningCertChain().length);
        assertEquals(enc.cert(), id.getEncryptionCertificate().getCertificate());
        // The export round trip must keep the encryption-only key.
        Identity back = IdentityFactory.createIdentity(new ByteArrayInputStream(
            id.export(Identity.EXPORT_FORMAT_PKCS_12, PW)), "PKCS12", PW);
        assertEquals(enc.keys.getPrivate(), back.getEncryptionKey().getPrivateKey());
        // the identity's end leaves the caller's password as it was
        char[] pw = PW.clone();
        ((EntrustIdentity) IdentityFactory.createIdentity(new ByteArrayInputStream(enc.pkcs12(PW)), "PKCS12", pw)).finalize();
        assertArrayEquals(PW, pw);
    }

    @Test
    public void trustedCertsAsPkcs7AndNetscape() throws Exception {
        // copyOfRange(1, 3) drops the leaf and keeps sub and root in that order.
        TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(Arrays.copyOfRange(user.chain, 1, 3));
        for (String type : new String[] { "PKCS7", "NETSCAPE" }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            tc.write(out, type);
            // After each write and read-back, the certificates must come out in the order they
            // were given: sub, then root.
            Cert[] read = TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(out.toByteArray()), type).getCertificateList();
            assertEquals(2, read.length);
            assertEquals(sub.cert(), read[0].getCertificate());
            assertEquals(root.cert(), read[1].getCertificate());
        }
        // PEM is not a type this write accepts, so it must throw.
        fails("unknown type accepted", () -> tc.write(new ByteArrayOutputStream(), "PEM"));
    }

    @Test
    public void chainVerifiersRefuseAForgedChain() throws Exception {
        // A second self-signed CA with the same name as sub but its own key: its certificates
        // carry the right issuer name, but sub's key does not verify their signatures.
        TestPki.Entity fakeSub = TestPki.ca("Entrust Sub");
        Cert[] good = user.certs();
        // Only the leaf is swapped, so the forged chain differs from the good one only in who
        // signed the leaf.
        Cert[] forged = { CertFactory.createCert(TestPki.issue(fakeSub, "Entrust User").cert()), good[1], good[2] };
        for (String old : new String[] { "false", "true" }) {
            // The property is set before a verifier is taken, so both the old and the new chain
            // verifier are tried.
            System.setProperty("com.tibco.security.UseOldChainVerifier", old);
            X509Verifier verifier = X509Verifier.getInstance();
            verifier.verifyChain(good);
            fails("forged chain accepted, old verifier " + old, () -> verifier.verifyChain(forged));
        }
        // Cleared so the setting does not reach later tests in this JVM.
        System.clearProperty("com.tibco.security.UseOldChainVerifier");
    }

    @Test
    public void shroudedKeysAndProtectedBytesAndStrings() throws Exception {
        KeyPair kp = TestPki.keyPair("RSA");
        // Algorithm indexes 0 to 2 each get a shrouding, a parse from its bytes, and a check of
        // the right and the wrong password.
        for (int alg = 0; alg <= 2; alg++) {
            ShroudedPK spk = PKFactory.createShroudedPK(PKFactory.createPK(kp.getPrivate()), PW, alg);
            ShroudedPK read = PKFactory.createShroudedPK(new ByteArrayInputStream(spk.getBytes()));
            assertEquals(kp.getPrivate(), read.getPrivateKey(PW).getPrivateKey());
            fails("wrong password accepted", () -> read.getPrivateKey("wrong".toCharArray()));
        }
        EncryptedByteArray bytes = EncryptedByteArrayFactory.getInstace(new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, bytes.getByteArray());
        bytes.wipe();
        // After wipe, reading the bytes must throw.
        fails("wiped bytes readable", bytes::getByteArray);
        // The non-ASCII character checks that the buffer keeps each char.
        assertEquals("pässword", EncryptedStringBufferFactory.getInstance("pässword".toCharArray()).toString());
    }

    @Test
    public void renameAndUndoThroughCryptoVendorImplEntrust61() throws Exception {
        // keys is indexed by algorithm; index 2 holds a type 3 key because generateKey(2) is
        // refused, as the last check shows, and types 3 and 4 give 24-byte keys.
        byte[][] keys = { Crypto.generateKey(0), Crypto.generateKey(1), Crypto.generateKey(3), Crypto.generateKey(3), Crypto.generateKey(4) };
        assertEquals(24, keys[3].length);
        assertEquals(24, keys[4].length);
        for (int alg = 0; alg <= 4; alg++) {
            // Two rounds per algorithm, so that a second rename with the same key must also undo.
            for (int round = 0; round < 2; round++) {
                String renamed = Crypto.rename("pässword".toCharArray(), alg, keys[alg]);
                assertArrayEquals("pässword".toCharArray(), Crypto.undo(renamed, alg, keys[alg]));
            }
        }
        String renamed = Crypto.rename(PW, 0, keys[0]);
        try {
            // Undo under a freshly generated key may throw or may return other chars; either
            // outcome passes, but getting the password back fails.
            assertFalse(Arrays.equals(PW, Crypto.undo(renamed, 0, Crypto.generateKey(0))));
        } catch (AXSecurityException expected) {
        }
        fails("generateKey for PBE accepted", () -> Crypto.generateKey(2));
    }

    /** An SSLFactory server of the Entrust identity answers one byte to a client trusting these CAs. */
    static Cert talk(Identity id, TestPki.Entity trustedCa) throws Exception {
        SSLFactory factory = SSLFactory.getInstance();
        // The server is built from the identity; the client trusts only the certificates of
        // trustedCa.
        SSLServer srv = factory.createSSLServer(id, null, false, null, null);
        SSLClient cl = factory.createSSLClient(null, new DefaultCertificateVerifier(
            TrustedCertsFactory.createTrustedCerts(trustedCa.certs()), null), null, null);
        // Port 0 asks for any free port, bound to loopback with a backlog of 5.
        ServerSocket ss = srv.createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Both accept and client reads time out after 20 seconds, so a failed handshake cannot
        // hang the test.
        ss.setSoTimeout(20000);
        // The server side reads one byte and answers it plus one, so 41 comes back as 42; it runs
        // on a daemon thread so that a stuck accept cannot keep the JVM alive.
        FutureTask<Void> side = new FutureTask<Void>(() -> {
            try (Socket s = srv.accept(ss)) {
                srv.postAccept(s);
                s.getOutputStream().write(s.getInputStream().read() + 1);
                s.getOutputStream().flush();
            } finally {
                ss.close();
            }
            return null;
        });
        Thread t = new Thread(side);
        t.setDaemon(true);
        t.start();
        try (Socket c = cl.createSocket("127.0.0.1", ss.getLocalPort())) {
            c.setSoTimeout(20000);
            cl.doHandshake(c, false);
            c.getOutputStream().write(41);
            c.getOutputStream().flush();
            assertEquals(42, c.getInputStream().read());
            // get rethrows any exception from the server side, wrapped in an ExecutionException,
            // and waits at most 20 seconds.
            side.get(20, TimeUnit.SECONDS);
            // Element 0 of the peer chain is the server's leaf certificate.
            return cl.getSSLInfo(c).getPeerCertificateChain()[0];
        } finally {
            // Closing again covers a server thread that never reached its own close; closing an
            // already closed ServerSocket has no effect.
            ss.close();
        }
    }

    @Test
    public void sslThroughTheWrapperProviderWithAnEntrustIdentity() throws Exception {
        // The default TLS context must come from the wrapper provider rather than from IAIK_JSSE
        // directly.
        assertEquals("TIBCOJSSEEntrustWrapper", SSLContext.getInstance("TLS").getProvider().getName());
        Identity id = IdentityFactory.createIdentity(new ByteArrayInputStream(user.pkcs12(PW)), "Entrust", PW);
        assertEquals(user.cert(), talk(id, root).getCertificate());
        try {
            // A new CA with the same name but another key cannot verify the user's chain, so the
            // client must refuse the server with an IOException.
            talk(id, TestPki.ca("Entrust Root"));
            fail("server of an untrusted CA accepted");
        } catch (IOException expected) {
        }
        // An engine created with an identity starts in server mode.
        assertFalse(SSLFactory.getInstance().createSSLEngine(id, null, null, null).getUseClientMode());
    }
}
