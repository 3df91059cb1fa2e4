package com.tibco.security.providers;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.fips.SSLClientImpl;
import com.tibco.security.ssl.fips.SSLEngineFactory;
import com.tibco.security.ssl.fips.SSLServerImpl;
import com.tibco.security.ssl.internal.CipherCodes;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.PrintStream;
import java.net.Socket;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Provider for FIPS mode: the TLS provider that SecurityVendor_bcfips registers on top of BCFIPS,
 * used through the ssl.fips socket factories and engine factory.
 */
public class SSLFactory_bcfips extends SSLFactory {

	/**
	 * Five lists computed once at class load from the default context's enabled suites. The
	 * ssl.fips classes read them to restrict the cipher suites.
	 */
	public static final int[] supportedCipherSuites =
		CipherCodes.getEnabledCipherCodes(unlmtd, 0);

	public static final int[] cipherSuitesWithoutExportAndWeaker =
		CipherCodes.getEnabledCipherCodes(unlmtd, 65);

	public static final int[] cipherSuitesWithoutBelow128Bit =
		CipherCodes.getEnabledCipherCodes(unlmtd, 128);

	public static final int[] cipherSuitesWithout128BitAndBelow =
		CipherCodes.getEnabledCipherCodes(unlmtd, 129);

	public static final int[] cipherSuitesWithoutBelow256Bit =
		CipherCodes.getEnabledCipherCodes(unlmtd, 256);

	@Override
	public SSLServer createSSLServer(Identity ahi, CertificateVerifier averifier,
			boolean areqClientSide, int[] aciphers, PrintStream aout)
			throws AXSecurityException {
		final SSLServerImpl sslserver = new SSLServerImpl();
		sslserver.initialize(ahi, averifier, areqClientSide, aciphers, aout);
		return sslserver;
	}

	@Override
	public SSLServerSocketFactory createSSLServerSocketFactory(Identity ahi,
			CertificateVerifier averifier, boolean areqClientSide,
			int[] aciphers, PrintStream aout) throws AXSecurityException {
		final SSLServerImpl sslserver = new SSLServerImpl();
		sslserver.initialize(ahi, averifier, areqClientSide, aciphers, aout);
		return sslserver;
	}

	@Override
	public SSLServerSocketFactory createSSLServerSocketFactory(Identity ahi,
			CertificateVerifier averifier, RestrictedCiphers.CipherStrength strength)
			throws AXSecurityException {
		// A verifier means client authentication; strength is applied by ordinal after init.
		final SSLServerImpl sslserver = new SSLServerImpl();
		sslserver.initialize(ahi, averifier, averifier != null, null, null);
		sslserver.setDisabledCiphers(strength.ordinal());
		return sslserver;
	}

	@Override
	public SSLClient createSSLClient(Identity ahi, CertificateVerifier averifier,
			int[] aciphers, PrintStream aout) throws AXSecurityException {
		final SSLClientImpl sslclient = new SSLClientImpl();
		sslclient.initialize(ahi, averifier, aciphers, aout);
		return sslclient;
	}

	/**
	 * Returns only the suites of at least 128 bits.
	 */
	@Override
	public int[] getSupportedCipherSuites() {
		return cipherSuitesWithoutBelow128Bit;
	}

	@Override
	public boolean isCipherSuiteSupported(int cipher) {
		for (int i = 0; i < supportedCipherSuites.length; i++) {
			if (cipher == supportedCipherSuites[i]) {
				return true;
			}
		}
		return false;
	}

	@Override
	public SSLSocketFactory createSSLClientFactory(Identity ahi, CertificateVerifier averifier,
			int[] aciphers, PrintStream aout) throws AXSecurityException {
		final SSLClientImpl sslclient = new SSLClientImpl();
		sslclient.initialize(ahi, averifier, aciphers, aout);
		return sslclient;
	}

	@Override
	public SSLSocketFactory createSSLClientFactory(Identity ahi, CertificateVerifier averifier,
			RestrictedCiphers.CipherStrength strength) throws AXSecurityException {
		final SSLClientImpl sslclient = new SSLClientImpl();
		sslclient.initialize(ahi, averifier, null, null);
		sslclient.setDisabledCiphers(strength.ordinal());
		return sslclient;
	}

	@Override
	public SSLEngine createSSLEngine(
			Identity ahi,
			CertificateVerifier averifier,
			RestrictedCiphers.CipherStrength strength,
			PrintStream aout) throws AXSecurityException {
		return SSLEngineFactory.createEngine(ahi, averifier, strength, aout);
	}

	@Override
	public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException {
		return JSSEUtil.getSSLInfo(socket);
	}
}
