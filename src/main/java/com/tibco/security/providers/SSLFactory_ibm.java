/*
 * Builds SSL server, client and engine objects for the SSLFactory contract on the IBM JSSE
 * provider, which the static initializer registers when the class first loads. Both server views
 * are SSLServerFactory instances and both client views are JsseSocketFactory instances; each
 * method creates, initializes and returns a fresh one. Strength-based variants pass null ciphers
 * and output, then disable suites by the strength's ordinal, while engines come from
 * SSLEngineFactory. Five cipher code arrays are computed once at class load, though only the full
 * list is read in this class.
 */
package com.tibco.security.providers;

import com.ibm.jsse.IBMJSSEProvider;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.internal.CipherCodes;
import com.tibco.security.ssl.trust.SSLEngineFactory;
import com.tibco.security.ssl.factory.JsseSocketFactory;
import com.tibco.security.ssl.factory.SSLServerFactory;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.PrintStream;
import java.net.Socket;
import java.security.Security;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSLFactory_ibm extends SSLFactory {

	static {
		// Runs once at class initialization, before any factory below can be built. addProvider
		// appends to the end of the preference order, and it leaves things unchanged and returns
		// -1 if a provider of that name is already installed.
		Security.addProvider(new IBMJSSEProvider());
	}

	/**
	 * Each array comes from getEnabledCipherCodes with the inherited unlmtd flag. The five fields
	 * differ only in the second argument: 0, 65, 128, 129 or 256.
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
	public SSLServer createSSLServer(
			Identity ahi,
			CertificateVerifier averifier,
			boolean areqClientSide,
			int[] aciphers,
			PrintStream aout) throws AXSecurityException {
		final SSLServerFactory sslfactory = new SSLServerFactory();
		sslfactory.init(
				ahi,
				averifier,
				areqClientSide,
				aciphers,
				aout);
		return sslfactory;
	}

	@Override
	public SSLServerSocketFactory createSSLServerSocketFactory(
			Identity ahi,
			CertificateVerifier averifier,
			boolean areqClientSide,
			int[] aciphers,
			PrintStream aout) throws AXSecurityException {
		final SSLServerFactory sslfactory = new SSLServerFactory();
		sslfactory.init(
				ahi,
				averifier,
				areqClientSide,
				aciphers,
				aout);
		return sslfactory;
	}

	@Override
	public SSLServerSocketFactory createSSLServerSocketFactory(
			Identity ahi,
			CertificateVerifier averifier,
			RestrictedCiphers.CipherStrength strength) throws AXSecurityException {
		final SSLServerFactory sslfactory = new SSLServerFactory();
		// The client-side flag is true exactly when a verifier is given. No cipher list or output
		// stream is passed because strength is applied next.
		sslfactory.init(
				ahi,
				averifier,
				averifier != null,
				null,
				null);
		// Only the ordinal is passed, so the declaration order of CipherStrength constants decides
		// the value received.
		sslfactory.setDisabledCiphers(strength.ordinal());
		return sslfactory;
	}

	@Override
	public SSLClient createSSLClient(
			Identity ahi,
			CertificateVerifier averifier,
			int[] aciphers,
			PrintStream aout) throws AXSecurityException {
		final JsseSocketFactory sslfactory = new JsseSocketFactory();
		sslfactory.init(
				ahi,
				averifier,
				aciphers,
				aout);
		return sslfactory;
	}

	@Override
	public SSLSocketFactory createSSLClientFactory(
			Identity ahi,
			CertificateVerifier averifier,
			int[] aciphers,
			PrintStream aout) throws AXSecurityException {
		final JsseSocketFactory sslfactory = new JsseSocketFactory();
		sslfactory.init(
				ahi,
				averifier,
				aciphers,
				aout);
		return sslfactory;
	}

	@Override
	public SSLSocketFactory createSSLClientFactory(
			Identity ahi,
			CertificateVerifier averifier,
			RestrictedCiphers.CipherStrength strength) throws AXSecurityException {
		final JsseSocketFactory sslfactory = new JsseSocketFactory();
		sslfactory.init(
				ahi,
				averifier,
				null,
				null);
		// Same sequence as the server variant: init with null ciphers first, then
		// setDisabledCiphers with the ordinal.
		sslfactory.setDisabledCiphers(strength.ordinal());
		return sslfactory;
	}

	@Override
	public int[] getSupportedCipherSuites() {
		// Returns the shared static array built with argument 0, not a copy.
		return supportedCipherSuites;
	}

	@Override
	public boolean isCipherSuiteSupported(int cipher) {
		// Linear scan of that same full list, so a code counts only on exact equality.
		for (int i = 0; i < supportedCipherSuites.length; i++) {
			if (cipher == supportedCipherSuites[i]) {
				return true;
			}
		}
		return false;
	}

	@Override
	public SSLEngine createSSLEngine(
			Identity ahi,
			CertificateVerifier averifier,
			RestrictedCiphers.CipherStrength strength,
			PrintStream aout) throws AXSecurityException {
		// Engine creation goes through the static SSLEngineFactory, which receives the strength
		// itself rather than its ordinal and may throw AXSecurityException.
		return SSLEngineFactory.createEngine(
				ahi,
				averifier,
				strength,
				aout);
	}
	
	@Override
	public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException {
		// Socket details are read by JSSEUtil, the same helper the JSSE factory uses.
		return JSSEUtil.getSSLInfo(socket);
	}
}
