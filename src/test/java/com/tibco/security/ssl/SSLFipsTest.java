/*
 * Switches the security layer to bcfips FIPS mode before any test, then checks that the factory
 * and the server and client it creates are the FIPS classes. It then reruns socket and engine
 * tests of the other test classes through them.
 */
package com.tibco.security.ssl;

import static org.junit.Assert.assertTrue;

import com.tibco.security.TIBCOSecurity;
import com.tibco.security.providers.SSLFactory_bcfips;
import com.tibco.security.ssl.fips.SSLClientImpl;
import com.tibco.security.ssl.fips.SSLServerImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SSL in FIPS mode, in a JVM of its own: the j2se vendor's SSL cases, now through
 * SSLFactory_bcfips and ssl/fips on the BouncyCastle JSSE provider.
 */
public class SSLFipsTest {

    @BeforeClass
    public static void fips() throws Exception {
        TIBCOSecurity.init("bcfips", true, null);
        // JUnit runs @BeforeClass only for the class being run, so SSLSocketTest's static PKI has
        // to be built here before its tests are called.
        SSLSocketTest.pki();
    }

    @Test
    public void socketsWithAndWithoutClientAuth() throws Exception {
        SSLFactory f = SSLFactory.getInstance();
        assertTrue(f instanceof SSLFactory_bcfips);
        assertTrue(f.createSSLServer(SSLSocketTest.server.identity(SSLSocketTest.PW), null, false, null, null) instanceof SSLServerImpl);
        assertTrue(f.createSSLClient(null, null, null, null) instanceof SSLClientImpl);
        // The reused tests call SSLFactory.getInstance themselves, so after init they run on the
        // bcfips factory.
        SSLSocketTest sockets = new SSLSocketTest();
        sockets.serverAndClientWithoutClientAuth();
        sockets.serverAndClientWithClientAuthAndSSLInfo();
        sockets.defaultVerifierRefusesUntrustedPeers();
    }

    @Test
    public void engines() throws Exception {
        new SSLEngineTest().clientAndServerEnginesShakeHands();
    }
}
