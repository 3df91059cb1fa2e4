/*
 * Drives two SSLEngines in memory without sockets. handshake alternates step calls on the client
 * and the server, passing TLS records through two 64 KiB buffers. send wraps one application
 * message on one engine and unwraps it on the other. Between steps both network buffers stay in
 * write mode; step flips a buffer only for the length of one unwrap. The test checks which kind of
 * engine createSSLEngine builds, and that a server engine with a verifier demands a client
 * certificate.
 */
package com.tibco.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.security.RestrictedCiphers.CipherStrength;
import com.tibco.security.TestPki;
import com.tibco.security.TrustedCertsFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

import org.junit.Test;

/**
 * createSSLEngine: an identity makes a server engine, a verifier alone a client engine.
 */
public class SSLEngineTest {

    /**
     * A zero-length source lets wrap emit handshake records without consuming any application
     * data.
     */
    static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    /**
     * True while the engine still needs to wrap, unwrap or run a task; FINISHED and
     * NOT_HANDSHAKING both count as done.
     */
    static boolean busy(SSLEngine e) {
        HandshakeStatus s = e.getHandshakeStatus();
        return s != HandshakeStatus.FINISHED && s != HandshakeStatus.NOT_HANDSHAKING;
    }

    /** One step of a handshake: reads from in (write mode), writes to out (write mode). */
    static void step(SSLEngine e, ByteBuffer in, ByteBuffer out, ByteBuffer app) throws SSLException {
        switch (e.getHandshakeStatus()) {
        case NEED_WRAP:
            e.wrap(EMPTY, out);
            break;
        case NEED_TASK:
            // Delegated tasks run inline until none remain; the engine's handshake status only
            // moves on after they have run.
            for (Runnable r = e.getDelegatedTask(); r != null; r = e.getDelegatedTask())
                r.run();
            break;
        case NEED_UNWRAP:
        case NEED_UNWRAP_AGAIN:
            // The flip lets unwrap read the peer's bytes, and the compact moves any partial record
            // to the front and restores write mode. Without the compact, the peer's next wrap
            // would append at the wrong position or overwrite bytes not yet consumed.
            in.flip();
            e.unwrap(in, app);
            in.compact();
            break;
        default:
        }
    }

    /** Hands a message from one engine to the other. */
    static String send(SSLEngine from, SSLEngine to, String text) throws SSLException {
        // Buffers take the sizes from each session, so one record fits; a short text needs just
        // one wrap and one unwrap.
        ByteBuffer net = ByteBuffer.allocate(from.getSession().getPacketBufferSize());
        ByteBuffer app = ByteBuffer.allocate(to.getSession().getApplicationBufferSize());
        from.wrap(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), net);
        net.flip();
        to.unwrap(net, app);
        // After unwrap, the position counts the decrypted bytes, for example 4 for "ping".
        return new String(app.array(), 0, app.position(), StandardCharsets.UTF_8);
    }

    static void handshake(SSLEngine client, SSLEngine server) throws SSLException {
        // 1 << 16 is 65536 bytes, room for several handshake records in flight.
        ByteBuffer toServer = ByteBuffer.allocate(1 << 16), toClient = ByteBuffer.allocate(1 << 16);
        ByteBuffer app = ByteBuffer.allocate(1 << 16);
        client.beginHandshake();
        server.beginHandshake();
        // Each round gives each engine one step; the 200-round cap stops a stuck handshake, and
        // the assertion below then fails instead of the test hanging.
        for (int i = 0; i < 200 && (busy(client) || busy(server)); i++) {
            step(client, toClient, toServer, app);
            step(server, toServer, toClient, app);
        }
        assertFalse(busy(client) || busy(server));
    }

    @Test
    public void clientAndServerEnginesShakeHands() throws Exception {
        TestPki.Entity ca = TestPki.ca("Engine CA"), srv = TestPki.issue(ca, "server");
        SSLFactory f = SSLFactory.getInstance();
        CertificateVerifier v = new DefaultCertificateVerifier(TrustedCertsFactory.createTrustedCerts(ca.certs()), null);
        SSLEngine client = f.createSSLEngine(null, v, CipherStrength.AtLeast128Bit, null);
        SSLEngine server = f.createSSLEngine(srv.identity(SSLSocketTest.PW), null, null, null);
        assertTrue(client.getUseClientMode());
        // An identity with no verifier gives a server engine that does not require client
        // authentication.
        assertFalse(server.getUseClientMode() || server.getNeedClientAuth());
        handshake(client, server);
        assertEquals(srv.cert(), client.getSession().getPeerCertificates()[0]);
        assertEquals("ping", send(client, server, "ping"));
        assertEquals("pong", send(server, client, "pong"));

        // a server engine with a verifier wants a client certificate, which a client engine lacks
        SSLEngine demanding = f.createSSLEngine(srv.identity(SSLSocketTest.PW), v, null, null);
        assertTrue(demanding.getNeedClientAuth());
        try {
            // The missing client certificate surfaces as an SSLException from wrap or unwrap
            // inside handshake.
            handshake(f.createSSLEngine(null, v, null, null), demanding);
            fail("client authentication should fail");
        } catch (SSLException expected) {
        }
        // the client engine refuses a server of another CA
        TestPki.Entity other = TestPki.issue(TestPki.ca("Other CA"), "server");
        try {
            // The client engine trusts only the Engine CA, so it rejects a server certificate
            // issued by Other CA.
            handshake(f.createSSLEngine(null, v, null, null), f.createSSLEngine(other.identity(SSLSocketTest.PW), null, null, null));
            fail("an untrusted server should be refused");
        } catch (SSLException expected) {
        }
    }
}
