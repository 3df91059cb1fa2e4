/*
 * Tests HTTPS connections built by SSLClient.createURLConnection against a minimal HTTP responder.
 * httpsServer opens a loopback server socket from the library's server socket factory and answers
 * each connection on a daemon thread. open builds a client that trusts only the given CA and
 * checks host names with DefaultHostNameVerifier. Closing the returned ServerSocket ends the
 * responder's loop.
 */
package com.tibco.security.ssl;

import static com.tibco.security.ssl.SSLSocketTest.LOOPBACK;
import static com.tibco.security.ssl.SSLSocketTest.PW;
import static com.tibco.security.ssl.SSLSocketTest.TIMEOUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.security.RestrictedCiphers.CipherStrength;
import com.tibco.security.TestPki;
import com.tibco.security.TrustedCertsFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * HTTPS through SSLClient.createURLConnection to a small server on 127.0.0.1 whose socket comes
 * from the library's server socket factory.
 */
public class SSLHttpsTest {

    /** Serves "hello" on every connection until the server socket closes. */
    static ServerSocket httpsServer(TestPki.Entity entity) throws Exception {
        // No verifier is passed, so the server asks for no client certificate.
        final ServerSocket ss = SSLFactory.getInstance()
            .createSSLServerSocketFactory(entity.identity(PW), null, CipherStrength.AtLeast128Bit)
            .createServerSocket(0, 5, LOOPBACK);
        Thread t = new Thread(() -> {
            // After close, accept throws, the catch swallows it, and the loop condition then ends
            // the thread.
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    s.setSoTimeout(TIMEOUT);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                    // Reads and discards header lines up to the blank line that ends the request;
                    // a GET has no body to read.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    OutputStream out = s.getOutputStream();
                    // Content-Length 5 matches "hello", and Connection: close tells the client not
                    // to reuse the connection.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello"
                        .getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException e) {
                    // a refused handshake or the socket closing
                }
            }
        });
        // Daemon status keeps the responder thread from holding the JVM open after the tests.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    static HttpURLConnection open(TestPki.Entity ca, ServerSocket ss) throws Exception {
        SSLClient client = SSLFactory.getInstance().createSSLClient(null,
            new DefaultCertificateVerifier(TrustedCertsFactory.createTrustedCerts(ca.certs()), null), null, null);
        HttpURLConnection c = client.createURLConnection("127.0.0.1", ss.getLocalPort(), "hello",
            new DefaultHostNameVerifier());
        // Both timeouts make a stalled handshake or response fail the test instead of hanging it.
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        return c;
    }

    @Test
    public void hostNameCheckAcceptsTheRightHostOnly() throws Exception {
        TestPki.Entity ca = TestPki.ca("Web CA");
        try (ServerSocket ss = httpsServer(TestPki.issue(ca, "127.0.0.1"))) {
            HttpURLConnection c = open(ca, ss);
            assertEquals("https://127.0.0.1:" + ss.getLocalPort() + "/hello", c.getURL().toString());
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
        }
        try (ServerSocket ss = httpsServer(TestPki.issue(ca, "www.example.com"))) {
            HttpURLConnection c = open(ca, ss);
            try {
                c.getResponseCode();
                fail("a certificate for another host should be refused");
            } catch (IOException expected) {
                assertTrue(expected.toString(), expected.getMessage().contains("hostname wrong"));
            }
        }
    }
}
