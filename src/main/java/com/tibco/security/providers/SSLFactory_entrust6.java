/*
 * Builds SSL server, client and engine objects for the SSLFactory contract from the chain package.
 * One EntrustSSLServerFactory type backs both server views, and one SslClientSocketFactory type
 * backs both client views. Every factory method creates a fresh instance, configures it and
 * returns it, so calls share nothing but the static cipher list. The strength-based variants
 * configure with null ciphers and null output, then call setDisabledCiphers. Cipher queries read a
 * fixed code list whose length depends on the inherited unlmtd flag.
 */
package com.tibco.security.providers;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.ssl.chain.EntrustSSLServerFactory;
import com.tibco.security.ssl.chain.SSLEngineImpl;
import com.tibco.security.ssl.chain.SslClientSocketFactory;
import com.tibco.security.ssl.chain.SSLSupport;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;

import java.io.PrintStream;
import java.net.Socket;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSLFactory_entrust6 extends SSLFactory {

	/**
	 * The inherited unlmtd flag picks the list once, at class load. True gives eleven codes and
	 * false gives the first eight of them, so 21, 121 and 221 appear only in the longer list.
	 */
	public static final int[] supportedCipherSuites = unlmtd
			? new int[] { 20, 5, 4, 9, 120, 102, 220, 212, 21, 121, 221 }
			: new int[] { 20, 5, 4, 9, 120, 102, 220, 212 };

	@Override
	public SSLServer createSSLServer(
			Identity ahi,
			CertificateVerifier averifier,
			boolean areqClientSide,
			int[] aciphers,
			PrintStream aout) throws AXSecurityException  {
		final EntrustSSLServerFactory sslfactory = new EntrustSSLServerFactory();
		// The factory is configured before it is returned, and the same object is the SSLServer
		// result.
		sslfactory.configure(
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
			PrintStream aout) throws AXSecurityException  {
		final EntrustSSLServerFactory sslfactory = new EntrustSSLServerFactory();
		sslfactory.configure(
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
		final EntrustSSLServerFactory sslfactory = new EntrustSSLServerFactory();
		// The client-side flag is true exactly when a verifier is supplied. Ciphers and output
		// stay null because strength narrows the suites in the next step.
		sslfactory.configure(
				ahi,
				averifier,
				averifier != null,
				null,
				null);
		// Only the enum's ordinal is passed, so the position of each CipherStrength constant, not
		// its name, is what setDisabledCiphers receives.
		sslfactory.setDisabledCiphers(strength.ordinal());
		return sslfactory;
	}

	@Override
	public SSLClient createSSLClient(
			Identity ahi,
			CertificateVerifier averifier,
			int[] aciphers,
			PrintStream aout) throws AXSecurityException  {
		final SslClientSocketFactory sslfactory = new SslClientSocketFactory();
		sslfactory.configure(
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
			PrintStream aout) throws AXSecurityException  {
		final SslClientSocketFactory sslfactory = new SslClientSocketFactory();
		sslfactory.configure(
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
		final SslClientSocketFactory sslfactory = new SslClientSocketFactory();
		sslfactory.configure(
				ahi,
				averifier,
				null,
				null);
		// Same order as the server variant: configure with null ciphers first, then disable by the
		// strength ordinal.
		sslfactory.setDisabledCiphers(strength.ordinal());
		return sslfactory;
	}

	@Override
	public SSLEngine createSSLEngine(
			Identity ahi,
			CertificateVerifier averifier,
			RestrictedCiphers.CipherStrength strength,
			PrintStream aout) {
		// No AXSecurityException is declared here. Any setup failure surfaces from the
		// SSLEngineImpl constructor itself.
		return new SSLEngineImpl(
				ahi,
				averifier,
				strength,
				aout);
	}

	@Override
	public int[] getSupportedCipherSuites() {
		// Returns the shared static array itself, not a copy.
		return supportedCipherSuites;
	}

	@Override
	public boolean isCipherSuiteSupported(int cipher) {
		// Linear scan by exact equality. For example, 121 matches only when unlmtd is set, and a
		// code absent from both lists returns false.
		for (int i = 0; i < supportedCipherSuites.length; i++) {
			if (cipher == supportedCipherSuites[i]) {
				return true;
			}
		}
		return false;
	}

	@Override
	public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException {
		// Delegates wholly to SSLSupport, and no socket type check happens here.
		return SSLSupport.getSSLInfo(socket);
	}
}
