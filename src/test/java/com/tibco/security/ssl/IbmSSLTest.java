package com.tibco.security.ssl;

import static com.tibco.security.ssl.SSLSocketTest.PW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers.CipherStrength;
import com.tibco.security.TestPki;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.impl.ibm.IbmIdentity;
import com.tibco.security.providers.SSLFactory_ibm;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngine;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SSL through SSLFactory_ibm and its ssl/factory classes (run in the ibm vendor's JVM), with the
 * j2se vendor's SSL test helpers.
 */
public class IbmSSLTest {

    static TestPki.Entity ca, server, client;
    static CertificateVerifier verifier;

    @BeforeClass
    public static void pki() throws Exception {
        ca = TestPki.ca("IBM SSL CA");
        server = TestPki.issue(ca, "127.0.0.1");
        client = TestPki.issue(ca, "client");
        // The verifier trusts only the chain of ca, so the same object checks the client on the
        // server side and the server on the client side.
        verifier = new DefaultCertificateVerifier(TrustedCertsFactory.createTrustedCerts(ca.certs()), null);
    }

    @Test
    public void loopbackHandshakeWithClientAuth() throws Exception {
        assertTrue(SSLFactory.getInstance() instanceof SSLFactory_ibm);
        assertNotNull(Security.getProvider("IBMJSSE"));
        // connect returns the client's SSLInfo first and the server's second, so info[0] sees the
        // server's certificate as its peer and info[1] sees the client's.
        SSLInfo[] info = SSLSocketTest.connect(server, verifier, client, verifier);
        assertEquals(server.cert(), info[0].getPeerCertificateChain()[0].getCertificate());
        assertEquals(client.cert(), info[1].getPeerCertificateChain()[0].getCertificate());
        // without a client identity the server refuses, and a client refuses a stranger's server
        SSLSocketTest.refused(server, verifier, null, verifier);
        // The server's certificate comes from a second CA and there is no client verifier; the
        // client's verifier trusts only ca, so the client refuses the connection.
        SSLSocketTest.refused(TestPki.issue(TestPki.ca("Other CA"), "127.0.0.1"), null, null, verifier);
    }

    @Test
    public void urlConnectionToLoopbackHttps() throws Exception {
        try (ServerSocket ss = SSLHttpsTest.httpsServer(server)) {
            HttpURLConnection c = SSLHttpsTest.open(ca, ss);
            assertTrue(c instanceof HttpsURLConnection);
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
        }
    }

    @Test
    public void engineWithAnIbmIdentity() throws Exception {
        Identity id = server.identity(PW);
        assertTrue(id instanceof IbmIdentity);
        SSLFactory f = SSLFactory.getInstance();
        // An identity with no verifier makes a server engine that asks for no client certificate;
        // a verifier alone makes a client engine.
        SSLEngine srv = f.createSSLEngine(id, null, null, null);
        SSLEngine cl = f.createSSLEngine(null, verifier, CipherStrength.AtLeast128Bit, null);
        SSLEngineTest.handshake(cl, srv);
        assertEquals(server.cert(), cl.getSession().getPeerCertificates()[0]);
        assertEquals("ping", SSLEngineTest.send(cl, srv, "ping"));
    }
}
