/*
 * Checks how the factory maps cipher suite codes to names, which suites servers and clients enable
 * for each CipherStrength, which protocol versions sockets enable, and how the include and exclude
 * cipher system properties filter suite lists. server() builds one self-signed SSLServer that
 * several tests share, and listen() opens sockets on it. Two tests change its disabled-ciphers
 * setting, so each later listen uses whatever value was set last.
 */
package com.tibco.security.ssl;

import static com.tibco.security.ssl.SSLSocketTest.LOOPBACK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.security.AXSecurityException;
import com.tibco.security.RestrictedCiphers.CipherStrength;
import com.tibco.security.TestPki;
import com.tibco.security.ssl.util.FilterCiphers;
import com.tibco.security.ssl.util.JSSEUtil;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cipher suites, strengths, protocol versions and suite names of the j2se vendor.
 */
public class SSLCiphersTest {

    static SSLServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = SSLFactory.getInstance().createSSLServer(TestPki.selfSigned("server").identity(SSLSocketTest.PW),
            null, false, null, null);
    }

    static SSLServerSocket listen() throws Exception {
        // Port 0 takes a free ephemeral port, with a backlog of 5, bound to loopback. Each call
        // opens a new socket that reflects the server's current settings.
        return (SSLServerSocket) server.createServerSocket(0, 5, LOOPBACK);
    }

    @Test
    public void supportedSuitesAndTheirNames() throws Exception {
        SSLFactory f = SSLFactory.getInstance();
        int[] codes = f.getSupportedCipherSuites();
        assertTrue(codes.length > 0);
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            assertTrue(f.isCipherSuiteSupported(codes[i]));
            names[i] = SSLConstants.getSuiteName(codes[i]);
        }
        // At AtLeast128Bit the test expects the server to enable exactly the supported suites,
        // with names in the same order as their codes.
        server.setDisabledCiphers(CipherStrength.AtLeast128Bit.ordinal());
        try (SSLServerSocket ss = listen()) {
            assertArrayEquals(names, ss.getEnabledCipherSuites());
        }
        // Null-encryption and export suites must not be reported as supported.
        assertFalse(f.isCipherSuiteSupported(SSLConstants.SSL_RSA_WITH_NULL_SHA));
        assertFalse(f.isCipherSuiteSupported(SSLConstants.SSL_RSA_EXPORT_WITH_RC4_40_MD5));
        try {
            // An unknown code makes getSuiteName throw AXSecurityException instead of returning a
            // name.
            SSLConstants.getSuiteName(0x1234);
            fail("no such suite");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void aSuiteTheSocketRefusesIsReported() throws Exception {
        // An unconnected client socket from the factory built with all arguments null; the suite
        // is set before any handshake.
        try (SSLSocket s = (SSLSocket) SSLFactory.getInstance().createSSLClientFactory(null, null, null, null).createSocket()) {
            // matches a supported suite only when case is ignored, so JSSE still refuses it
            JSSEUtil.setEnabledCipherSuites(s, new String[] { "tls_ecdhe_rsa_with_aes_128_gcm_sha256" });
            fail("JSSE refuses the name");
        } catch (AXSecurityException expected) {
        }
    }

    @Test
    public void strengthsRestrictServersAndClients() throws Exception {
        // all holds the suites of the first strength in enum order; every later strength must
        // enable a non-empty subset of it.
        List<String> all = null;
        for (CipherStrength cs : CipherStrength.values()) {
            // The ordinal of the strength is the disabled-ciphers value itself, and it reads back
            // unchanged.
            server.setDisabledCiphers(cs.ordinal());
            assertEquals(cs.ordinal(), server.getDisabledCiphers());
            String[] suites;
            try (SSLServerSocket ss = listen()) {
                suites = ss.getEnabledCipherSuites();
            }
            // The three-argument client factory with the same strength must enable the same
            // suites, in the same order, as the server.
            try (SSLSocket s = (SSLSocket) SSLFactory.getInstance().createSSLClientFactory(null, null, cs).createSocket()) {
                assertArrayEquals(suites, s.getEnabledCipherSuites());
            }
            if (all == null)
                all = Arrays.asList(suites);
            assertTrue(suites.length > 0 && all.containsAll(Arrays.asList(suites)));
            for (String suite : suites) {
                assertFalse(suite, suite.matches(".*(NULL|EXPORT|MD5).*"));
                // Enum compareTo compares ordinals, so from MoreThan128Bit onward no suite with
                // _128_ may remain, while weaker strengths may keep such suites.
                assertTrue(suite, cs.compareTo(CipherStrength.MoreThan128Bit) < 0 || !suite.contains("_128_"));
            }
        }
        // The first list must contain 128-bit suites, or the per-suite check above would pass
        // without testing anything.
        assertTrue(all.toString(), all.toString().contains("_128_"));
        try {
            // values().length is one past the last ordinal, so it names no strength and is
            // rejected with IllegalArgumentException.
            server.setDisabledCiphers(CipherStrength.values().length);
            fail("no such strength");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void protocolVersions() throws Exception {
        SSLClient client = SSLFactory.getInstance().createSSLClient(null, null, null, null);
        try {
            // The client rejects setAllowedProtocolVersions with UnsupportedOperationException,
            // even for a valid TLSv1.2-only range.
            client.setAllowedProtocolVersions(SSLConstants.VERSION_TLS12, SSLConstants.VERSION_TLS12);
            fail("the JSSE client leaves protocols to SSLSocket.setEnabledProtocols");
        } catch (UnsupportedOperationException expected) {
        }
        try (SSLSocket s = (SSLSocket) SSLFactory.getInstance().createSSLClientFactory(null, null, null, null).createSocket()) {
            // Client sockets enable TLSv1 through TLSv1.2; server sockets also accept an
            // SSLv2Hello.
            assertArrayEquals(new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" }, s.getEnabledProtocols());
        }
        SSLServer srv = SSLFactory.getInstance().createSSLServer(TestPki.selfSigned("s").identity(SSLSocketTest.PW),
            null, false, null, null);
        try (SSLServerSocket ss = (SSLServerSocket) srv.createServerSocket(0, 5, LOOPBACK)) {
            assertArrayEquals(new String[] { "SSLv2Hello", "TLSv1", "TLSv1.1", "TLSv1.2" }, ss.getEnabledProtocols());
        }
        // TLSv1.3 is not enabled by the properties, so only TLSv1.2 is kept
        srv.setAllowedProtocols(new String[] { "TLSv1.2", "TLSv1.3" });
        try (SSLServerSocket ss = (SSLServerSocket) srv.createServerSocket(0, 5, LOOPBACK)) {
            assertArrayEquals(new String[] { "TLSv1.2" }, ss.getEnabledProtocols());
        }
    }

    @Test
    public void includeAndExcludeProperties() {
        SSLFactory.getInstance();
        String[] suites = { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_RSA_WITH_AES_256_GCM_SHA384" };
        // With neither property set, filter returns the input unchanged and in order.
        assertArrayEquals(suites, new FilterCiphers().filter(suites));
        try {
            // The include list is comma-separated with spaces and the exclude list is
            // semicolon-separated, so both separators are accepted.
            System.setProperty("com.tibco.ssl.security.includeCiphers", "TLS_ECDHE_.*, TLS_RSA_WITH_AES_256_GCM_SHA384");
            System.setProperty("com.tibco.ssl.security.excludeCiphers", ".*_CBC_.*;TLS_RSA_.*");
            // Exclusion wins over inclusion: suite 1 is included by TLS_ECDHE_.* but dropped by
            // _CBC_, and suite 2 is included by name but dropped by TLS_RSA_.*. Only suite 0
            // survives.
            assertArrayEquals(new String[] { suites[0] }, new FilterCiphers().filter(suites));
            System.setProperty("com.tibco.ssl.security.excludeCiphers", "TLS_ECDHE_.*, TLS_RSA_WITH_AES_256_GCM_SHA384");
            try {
                // The properties are read when FilterCiphers is constructed, so identical include
                // and exclude values fail in the constructor.
                new FilterCiphers();
                fail("the same value for both properties");
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            // Clearing both properties in finally keeps later FilterCiphers instances in this JVM
            // unfiltered.
            System.clearProperty("com.tibco.ssl.security.includeCiphers");
            System.clearProperty("com.tibco.ssl.security.excludeCiphers");
        }
    }
}
