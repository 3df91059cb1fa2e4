/*
 * Builds SSL server, client and engine objects for the SSLFactory contract from the trust
 * package's JSSE socket factories. JsseServerSocketFactory backs both server views and
 * JsseClientSocketFactory backs both client views. Each method creates, initializes and returns a
 * new instance, so calls share only the static cipher arrays computed at class load.
 * Strength-based variants initialize with null ciphers and output, then disable suites by the
 * strength's ordinal. Engines come from SSLEngineFactory, connection details come from JSSEUtil,
 * and the two cipher queries read different precomputed arrays.
 */
package com.tibco.security.providers;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.internal.CipherCodes;
import com.tibco.security.ssl.trust.JsseClientSocketFactory;
import com.tibco.security.ssl.trust.JsseServerSocketFactory;
import com.tibco.security.ssl.trust.SSLEngineFactory;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.PrintStream;
import java.net.Socket;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSLFactory_jsse extends SSLFactory {

	/**
	 * Computed once from the inherited unlmtd flag. The five arrays differ only in the second
	 * argument passed to getEnabledCipherCodes.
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
		final JsseServerSocketFactory sslfactory = new JsseServerSocketFactory();
		sslfactory.init(ahi,  averifier,  areqClientSide,  aciphers,  aout);
		return sslfactory;
	}

	@Override
	public SSLServerSocketFactory createSSLServerSocketFactory(Identity ahi,
			CertificateVerifier averifier, boolean areqClientSide,
			int[] aciphers, PrintStream aout) throws AXSecurityException {
		final JsseServerSocketFactory sslfactory = new JsseServerSocketFactory();
		sslfactory.init(ahi,  averifier,  areqClientSide,  aciphers,  aout);
		return sslfactory;
	}

	@Override
	public SSLServerSocketFactory createSSLServerSocketFactory(Identity ahi,
			CertificateVerifier averifier, RestrictedCiphers.CipherStrength strength)
			throws AXSecurityException {
		final JsseServerSocketFactory sslfactory = new JsseServerSocketFactory();
		// The client-side flag is true only when a verifier is supplied. Ciphers and output are
		// left null because the strength chooses the suites next.
		sslfactory.init(
				ahi,
				averifier,
				averifier != null,
				null,
				null
			);
		// The ordinal is passed, so the declaration order of CipherStrength constants determines
		// the value setDisabledCiphers gets.
		sslfactory.setDisabledCiphers(strength.ordinal());
		return sslfactory;
	}

	@Override
	public SSLClient createSSLClient(Identity ahi, CertificateVerifier averifier,
			int[] aciphers, PrintStream aout) throws AXSecurityException {
		final JsseClientSocketFactory sslfactory = new JsseClientSocketFactory();
		sslfactory.init(ahi,  averifier,  aciphers,  aout);
		return sslfactory;
	}

	/**
	 * Returns only the suites of at least 128 bits.
	 */
	@Override
	public int[] getSupportedCipherSuites() {
		// The array built with argument 128 is returned as the shared instance, not a copy.
		return cipherSuitesWithoutBelow128Bit;
	}

	@Override
	public boolean isCipherSuiteSupported(int cipher) {
		// Scans supportedCipherSuites, the array built with argument 0, rather than the array
		// getSupportedCipherSuites returns.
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
		final JsseClientSocketFactory sslfactory = new JsseClientSocketFactory();
		sslfactory.init(ahi,  averifier,  aciphers,  aout);
		return sslfactory;
	}

	@Override
	public SSLSocketFactory createSSLClientFactory(Identity ahi, CertificateVerifier averifier,
			RestrictedCiphers.CipherStrength strength) throws AXSecurityException {
		final JsseClientSocketFactory sslfactory = new JsseClientSocketFactory();
		sslfactory.init(
				ahi,
				averifier,
				null,
				null
			);
		// Initialize first, then restrict: setDisabledCiphers runs after init with the strength
		// ordinal, as on the server side.
		sslfactory.setDisabledCiphers(strength.ordinal());
		return sslfactory;
	}

	@Override
	public SSLEngine createSSLEngine(
			Identity ahi,
			CertificateVerifier averifier,
			RestrictedCiphers.CipherStrength strength,
			PrintStream aout) throws AXSecurityException {
		// Delegates to the shared SSLEngineFactory, which receives the strength itself rather than
		// its ordinal.
		return SSLEngineFactory.createEngine(
				ahi,
				averifier,
				strength,
				aout);
	}

	@Override
	public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException {
		// Connection details are read from the socket by JSSEUtil.
		return JSSEUtil.getSSLInfo(socket);
	}
}
