package com.tibco.security.ssl.trust;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers.CipherStrength;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SSLFactory_jsse;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.internal.DebugStreams;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.PrintStream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

/**
 * Builds JSSE engines; whether the engine acts as server or client follows from whether an
 * identity is given.
 */
public class SSLEngineFactory
{
	/**
	 * Creates an {@link SSLEngine} configured as specified.
	 * 
	 * @param identity
	 *            The identity to configure the engine with (may be <code>null</code>).
	 * @param certificateVerifier
	 *            The certificate verifier to configure the engine with (may be <code>null</code> if <code>identity</code> is not <code>null</code>).
	 * @param cipherStrength
	 *            The cipher strength to restrict to (or <code>null</code> to exclude exportable ciphers).
	 * @param debugOut
	 *            The stream to write any debugging information to (or <code>null</code>).
	 * @return The {@link SSLEngine}.
	 * @throws NullPointerException
	 *             If both <code>identity</code> and <code>certificateVerifier</code> are <code>null</code>.
	 * @throws AXSecurityException
	 *             If there is a problem configuring the {@link SSLEngine}.
	 */
	public static SSLEngine createEngine(Identity identity, CertificateVerifier certificateVerifier, CipherStrength cipherStrength, PrintStream debugOut) throws AXSecurityException
	{
		// At least one side must be supplied: an identity makes a server engine, a verifier alone
		// makes a client engine.
		if (null == identity && null == certificateVerifier)
			throw new NullPointerException("Both identity and certificate verifier can't be null");

		// A null stream is replaced so the trust manager always has somewhere to write.
		if (null == debugOut)
			debugOut = DebugStreams.createDebugStream(SSLClient.class);

		try
		{
			final SSLContext sctx = SSLContext.getInstance("TLS");

			// The trust manager is built even when the verifier is null, which is allowed only
			// when an identity is present.
			TrustManager[] tms = new TrustManager[] { new CertificateVerifierTrustManager(certificateVerifier, debugOut) };
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyManager[] kms;
			if (null != identity)
			{
				// Any vendor's Identity is served by an IdentityKeyManager.
				kms = new KeyManager[] { new IdentityKeyManager(identity) };
			}
			else
			{
				// Initialising with no key store gives a key manager that offers no certificate,
				// as a client with no identity needs.
				kmf.init(null, null);
				kms = kmf.getKeyManagers();
			}

			sctx.init(kms, tms, SecurityConfig.getInstance().getSecureRandom());
			final SSLEngine sslEngine = sctx.createSSLEngine();
			// With an identity the engine is a server; client certificates are demanded only when
			// a verifier exists to check them.
			if (null != identity)
			{
				sslEngine.setUseClientMode(false);
				if (null != certificateVerifier)
					sslEngine.setNeedClientAuth(true);
			}
			else
				sslEngine.setUseClientMode(true);

			// Null means the default restriction, so export and weaker suites are dropped unless
			// AllCiphers is asked for explicitly.
			if (null == cipherStrength)
				cipherStrength = CipherStrength.NoExportableCiphers;

			int[] ciphers = selectCiphers(cipherStrength);
			sslEngine.setEnabledCipherSuites(JSSEUtil.convertCiphers(ciphers));
			// The protocols of the sockets of the same mode, so TLSv1.3 is on only where the
			// properties turn it on.
			sslEngine.setEnabledProtocols(sslEngine.getUseClientMode() ? JsseClientSocketFactory.clientProtocols
					: JsseServerSocketFactory.defaultProtocols);
			return sslEngine;
		}
		catch (Exception e)
		{
			// Every failure, including a bad cast or unknown strength, surfaces as
			// AXSecurityException.
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Maps each strength level to its suite list; a level added to the enum without a case here
	 * fails at run time.
	 */
	private static int[] selectCiphers(CipherStrength cipherStrength)
	{
		switch (cipherStrength)
		{
			case AllCiphers:
				return SSLFactory_jsse.supportedCipherSuites;
			case NoExportableCiphers:
				return SSLFactory_jsse.cipherSuitesWithoutExportAndWeaker;
			case AtLeast128Bit:
				return SSLFactory_jsse.cipherSuitesWithoutBelow128Bit;
			case MoreThan128Bit:
				return SSLFactory_jsse.cipherSuitesWithout128BitAndBelow;
			case AtLeast256Bit:
				return SSLFactory_jsse.cipherSuitesWithoutBelow256Bit;
			default:
				throw new IllegalArgumentException(cipherStrength.toString());
		}
	}
}
