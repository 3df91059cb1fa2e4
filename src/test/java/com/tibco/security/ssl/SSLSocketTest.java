/*
 * Runs SSLServer and SSLClient pairs over loopback and checks whom the certificate verifiers
 * accept. pki builds a trusted CA with server and client certificates, a stranger CA and entity,
 * and a self-signed entity; other test classes reuse these static fields along with PW, TIMEOUT
 * and LOOPBACK. connect builds a server and a client from entities and verifiers, talk exchanges
 * one byte with the server on a background thread and returns both ends' SSLInfo, and refused
 * expects connect to throw IOException. Later tests build sockets from socket factories, over an
 * already connected plain socket, and from a JSSE context of the wrapper provider.
 */
package com.tibco.security.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers.CipherStrength;
import com.tibco.security.TestPki;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.providers.TIBCOJSSEWrapperProvider;

import iaik.security.jsse.provider.IAIKJSSEProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SSL servers and clients of the j2se vendor talking over 127.0.0.1, and the certificate
 * verifiers deciding whom they accept.
 */
public class SSLSocketTest {

    /**
     * PW protects every entity identity and PKCS12 store; wrapperContext passes it as the string
     * "secret", so the two must match.
     */
    static final char[] PW = "secret".toCharArray();
    /**
     * Milliseconds, so 20 seconds for accepts, reads and waiting on the server thread.
     */
    static final int TIMEOUT = 20000;
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static TestPki.Entity ca, server, client, strangerCa, stranger, selfSigned;
    static TrustedCerts trusted;

    @BeforeClass
    public static void pki() throws Exception {
        ca = TestPki.ca("Test CA");
        server = TestPki.issue(ca, "127.0.0.1");
        client = TestPki.issue(ca, "client");
        strangerCa = TestPki.ca("Stranger CA");
        stranger = TestPki.issue(strangerCa, "stranger");
        selfSigned = TestPki.selfSigned("self");
        // Only ca's chain is trusted; strangerCa and the self-signed entity are not.
        trusted = TrustedCertsFactory.createTrustedCerts(ca.certs());
    }

    static SSLFactory factory() {
        return SSLFactory.getInstance();
    }

    static ServerSocket listen(SSLServer server) throws Exception {
        // Port 0 takes a free ephemeral port with a backlog of 5.
        return server.createServerSocket(0, 5, LOOPBACK);
    }

    /**
     * The client sends a byte, the server answers it plus one; returns the SSLInfo of both ends.
     * With no SSLServer or SSLClient, the sockets are driven as plain JSSE sockets.
     */
    static SSLInfo[] talk(final ServerSocket ss, final SSLServer srv, Socket c, SSLClient cl) throws Exception {
        // An accept timeout ends the server thread if no client ever connects.
        ss.setSoTimeout(TIMEOUT);
        FutureTask<SSLInfo> side = new FutureTask<SSLInfo>(() -> {
            try (Socket s = srv != null ? srv.accept(ss) : ss.accept()) {
                if (srv != null)
                    srv.postAccept(s);
                s.setSoTimeout(TIMEOUT);
                // Answers the client's byte plus one: the client sends 41 and expects 42.
                s.getOutputStream().write(s.getInputStream().read() + 1);
                s.getOutputStream().flush();
                // The server's SSLInfo is read before the try-with-resources closes the socket.
                return srv != null ? srv.getSSLInfo(s) : factory().getSSLInfo(s);
            } finally {
                // Each server socket serves one connection and is closed even when the handshake
                // fails.
                ss.close();
            }
        });
        Thread t = new Thread(side);
        t.setDaemon(true);
        t.start();
        try {
            c.setSoTimeout(TIMEOUT);
            if (cl != null)
                cl.doHandshake(c, false);
            else
                ((SSLSocket) c).startHandshake();
            c.getOutputStream().write(41);
            c.getOutputStream().flush();
            assertEquals(42, c.getInputStream().read());
            // The client's SSLInfo is read before its socket closes.
            SSLInfo mine = cl != null ? cl.getSSLInfo(c) : factory().getSSLInfo(c);
            // a TLS 1.3 server's close waits for the client's close_notify
            c.close();
            // Index 0 is the client's view, whose peer is the server, and index 1 is the server's
            // view, whose peer is the client. A failure on the server thread arrives from get
            // wrapped in ExecutionException.
            return new SSLInfo[] { mine, side.get(TIMEOUT, TimeUnit.MILLISECONDS) };
        } finally {
            // Closing again after the earlier close has no effect, so the finally only matters
            // when something above failed.
            c.close();
            ss.close();
        }
    }

    /** A server of the given identity and client verifier, and a client of the given ones. */
    static SSLInfo[] connect(TestPki.Entity srvEntity, CertificateVerifier srvVerifier,
            TestPki.Entity clEntity, CertificateVerifier clVerifier) throws Exception {
        // The boolean is true exactly when a server verifier is given.
        SSLServer srv = factory().createSSLServer(srvEntity.identity(PW), srvVerifier, srvVerifier != null, null, null);
        SSLClient cl = factory().createSSLClient(clEntity == null ? null : clEntity.identity(PW), clVerifier, null, null);
        ServerSocket ss = listen(srv);
        return talk(ss, srv, cl.createSocket("127.0.0.1", ss.getLocalPort()), cl);
    }

    static void refused(TestPki.Entity srvEntity, CertificateVerifier srvVerifier,
            TestPki.Entity clEntity, CertificateVerifier clVerifier) throws Exception {
        try {
            connect(srvEntity, srvVerifier, clEntity, clVerifier);
            fail("handshake should fail");
        } catch (IOException expected) {
        }
    }

    @Test
    public void serverAndClientWithoutClientAuth() throws Exception {
        // With no server verifier, no client certificate is sent, so the server's view has no peer
        // chain.
        SSLInfo[] info = connect(server, null, null, new DefaultCertificateVerifier(trusted, null));
        assertEquals(server.cert(), info[0].getPeerCertificateChain()[0].getCertificate());
        assertNull(info[1].getPeerCertificateChain());
        assertEquals("TLSv1.2", info[0].getProtocol());
    }

    @Test
    public void serverAndClientWithClientAuthAndSSLInfo() throws Exception {
        SSLInfo[] info = connect(server, new DefaultCertificateVerifier(trusted, null), client,
            new DefaultCertificateVerifier(trusted, null));
        assertEquals(client.cert(), info[1].getPeerCertificateChain()[0].getCertificate());
        // The client's chain has two certificates: the client certificate and the CA.
        assertEquals(2, info[1].getPeerCertificateChain().length);
        for (int i = 0; i < 2; i++) {
            assertEquals(info[0].getCipherName(), info[1].getCipherName());
            assertEquals(info[0].getSSLSessionId(), info[1].getSSLSessionId());
            // Both ends report the same session ID as lowercase hex of at least one byte.
            assertTrue(info[i].getSSLSessionId().matches("[0-9a-f]{2,}"));
            assertEquals(info[i].getCipherName(), SSLConstants.getSuiteName(info[i].getCipherSuite()));
        }
    }

    @Test
    public void factoriesOfBothKinds() throws Exception {
        Identity srvId = server.identity(PW);
        CertificateVerifier v = new DefaultCertificateVerifier(trusted, null);
        // strength overload: a verifier means client authentication
        ServerSocket ss = factory().createSSLServerSocketFactory(srvId, v, CipherStrength.AtLeast256Bit)
            .createServerSocket(0, 5, LOOPBACK);
        Socket c = factory().createSSLClientFactory(client.identity(PW), v, CipherStrength.AtLeast128Bit)
            .createSocket("127.0.0.1", ss.getLocalPort());
        SSLInfo[] info = talk(ss, null, c, null);
        assertTrue(info[0].getCipherName(), info[0].getCipherName().contains("_256_"));
        assertEquals(client.cert(), info[1].getPeerCertificateChain()[0].getCertificate());

        int[] suites = { SSLConstants.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 };
        // With a single suite allowed on both ends, the handshake must negotiate exactly that
        // suite; createServerSocket(0) binds all local addresses, and the client still connects
        // over loopback.
        ss = factory().createSSLServerSocketFactory(srvId, null, false, suites, System.out).createServerSocket(0);
        c = factory().createSSLClientFactory(null, v, suites, System.out).createSocket(LOOPBACK, ss.getLocalPort());
        info = talk(ss, null, c, null);
        assertEquals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", info[1].getCipherName());
        assertEquals(SSLConstants.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, info[0].getCipherSuite());
    }

    @Test
    public void clientOverAConnectedSocket() throws Exception {
        SSLServer srv = factory().createSSLServer(server.identity(PW), null, false, null, null);
        SSLClient cl = factory().createSSLClient(null, new DefaultCertificateVerifier(trusted, null), null, null);
        ServerSocket ss = listen(srv);
        Socket plain = new Socket(LOOPBACK, ss.getLocalPort());
        SSLInfo[] info = talk(ss, srv, cl.createSocket(plain, "127.0.0.1", ss.getLocalPort()), cl);
        assertEquals(server.cert(), info[0].getPeerCertificateChain()[0].getCertificate());
    }

    @Test
    public void defaultVerifierRefusesUntrustedPeers() throws Exception {
        // the client refuses a server of another CA
        refused(stranger, null, null, new DefaultCertificateVerifier(trusted, null));
        // the server refuses a client whose CA only bears the trusted CA's name
        TestPki.Entity impostor = TestPki.issue(TestPki.ca("Test CA"), "client");
        // The impostor's CA has the same name but a different key, so the server must refuse the
        // client; the client's NullCertificateVerifier accepts the real server.
        refused(server, new DefaultCertificateVerifier(trusted, null), impostor, new NullCertificateVerifier());
        // no trusted certificates at all
        refused(server, null, null, new DefaultCertificateVerifier(TrustedCertsFactory.createTrustedCerts(), null));
    }

    @Test
    public void extendedVerifierTakesTrustedSelfSignedPeers() throws Exception {
        TrustedCerts self = TrustedCertsFactory.createTrustedCerts(selfSigned.certs());
        // Both ends present the same self-signed certificate, and each trusts it directly.
        SSLInfo[] info = connect(selfSigned, new ExtendedCertificateVerifier(self, null), selfSigned,
            new ExtendedCertificateVerifier(self, null));
        assertArrayEquals(selfSigned.certs(), info[0].getPeerCertificateChain());
        // chains still go to the default check
        connect(server, null, null, new ExtendedCertificateVerifier(trusted, null));
        refused(stranger, null, null, new ExtendedCertificateVerifier(trusted, null));
        refused(selfSigned, null, null, new ExtendedCertificateVerifier(trusted, null));
        // A freshly made self-signed "self" has a new key, so a matching name alone does not get
        // it accepted.
        refused(server, new ExtendedCertificateVerifier(self, null), TestPki.selfSigned("self"),
            new NullCertificateVerifier());
    }

    @Test
    public void nullVerifierAcceptsAnyone() throws Exception {
        // The client has no verifier at all and still accepts the stranger's server; the server's
        // NullCertificateVerifier accepts the untrusted self-signed client.
        SSLInfo[] info = connect(stranger, new NullCertificateVerifier(), selfSigned, null);
        assertNotNull(info[0].getPeerCertificateChain());
        assertEquals(selfSigned.cert(), info[1].getPeerCertificateChain()[0].getCertificate());
    }

    @Test
    public void defaultHostNameVerifierWithNothingToCompare() throws Exception {
        DefaultCertificateVerifier v = new DefaultCertificateVerifier(trusted, null);
        // The host name verifier is set with both extra arguments null, and the connection to the
        // proper server still succeeds.
        v.setHostNameVerifier(new DefaultHostNameVerifier(), null, null);
        connect(server, null, null, v);
    }

    /**
     * A TLS context of the JSSE wrapper provider made from the default stores the javax.net.ssl
     * properties name: the entity's key, and the test CA as the one trusted certificate.
     */
    static SSLContext wrapperContext(TestPki.Entity entity) throws Exception {
        // Registers the IAIK JSSE provider before the wrapper provider's context is created.
        IAIKJSSEProvider.addAsProvider();
        File keys = File.createTempFile("keys", ".p12"), certs = File.createTempFile("certs", ".p12");
        keys.deleteOnExit();
        certs.deleteOnExit();
        Files.write(keys.toPath(), entity.pkcs12(PW));
        KeyStore ts = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store to which the CA entry is then added.
        ts.load(null, null);
        ts.setCertificateEntry("ca", ca.cert());
        try (OutputStream out = new FileOutputStream(certs)) {
            ts.store(out, PW);
        }
        String[] props = { "javax.net.ssl.keyStore", keys.getPath(), "javax.net.ssl.keyStorePassword", "secret",
            "javax.net.ssl.trustStore", certs.getPath(), "javax.net.ssl.trustStorePassword", "secret" };
        for (int i = 0; i < props.length; i += 2)
            System.setProperty(props[i], props[i + 1]);
        try {
            // The properties are cleared in finally, so the test relies on the context reading
            // both stores while getInstance builds it.
            return SSLContext.getInstance("TLS", new TIBCOJSSEWrapperProvider());
        } finally {
            for (int i = 0; i < props.length; i += 2)
                System.clearProperty(props[i]);
        }
    }

    @Test
    public void wrapperProviderSocketsOnTheDefaultStores() throws Exception {
        SSLContext ctx = wrapperContext(server);
        // parameters read, changed and written back keep the enabled protocols
        ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(0, 5, LOOPBACK);
        SSLSocket c = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort());
        // The protocols are captured first so the round trip through SSLParameters can be compared
        // against them.
        String[] protocols = c.getEnabledProtocols();
        SSLParameters p = c.getSSLParameters();
        assertArrayEquals(protocols, p.getProtocols());
        p.setEndpointIdentificationAlgorithm("HTTPS");
        c.setSSLParameters(p);
        assertArrayEquals(protocols, c.getEnabledProtocols());
        // the server's key comes from the key store file
        assertEquals(server.cert(), talk(ss, null, c, null)[0].getPeerCertificateChain()[0].getCertificate());
        // the host name check the parameters ask for refuses a certificate for another host
        ss = wrapperContext(TestPki.issue(ca, "www.example.com")).getServerSocketFactory().createServerSocket(0, 5, LOOPBACK);
        c = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort());
        p = c.getSSLParameters();
        p.setEndpointIdentificationAlgorithm("HTTPS");
        c.setSSLParameters(p);
        try {
            talk(ss, null, c, null);
            fail("a certificate for another host should be refused");
        } catch (IOException expected) {
        }
    }
}
