package com.tibco.security.ssl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * TLS 1.3, turned on at both ends with com.tibco.security.ssl.{client,server}.EnableTLSv13, which
 * SSLFactory reads once per JVM: this class runs in a JVM of its own (the pom's tls13 execution).
 */
public class SSLTls13Test {

    @Test
    public void bothEndsEnabledNegotiateTls13() throws Exception {
        // Runs SSLSocketTest's setup by hand, since this class has no setup of its own and the
        // next call uses that class's server and trusted values.
        SSLSocketTest.pki();
        SSLInfo[] info = SSLSocketTest.connect(SSLSocketTest.server, null, null,
            new DefaultCertificateVerifier(SSLSocketTest.trusted, null));
        for (SSLInfo end : info) {
            assertEquals("TLSv1.3", end.getProtocol());
            // Each end's cipher name must equal the name SSLConstants gives the suite number it
            // negotiated, so TLS 1.3 suites are checked against that mapping too.
            assertEquals(end.getCipherName(), SSLConstants.getSuiteName(end.getCipherSuite()));
        }
    }
}
