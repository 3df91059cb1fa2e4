package com.tibco.security.ssl.fips;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.bouncycastle.KeyStoreIdentity;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SSLFactory_bcfips;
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
 * SSL Engine Factory to get a non-blocking SSL engine.
 * 
 * Use this factory to get a non-blocking SSL-based engine, which actually
 * encrypts and decrypts data. The actual socket connections are maintained by
 * the user.
 */
public class SSLEngineFactory {

	/**
	 * Creates an SSLEngine. With an identity the engine runs in server mode and,
	 * if a certificate verifier is also given, requires client authentication;
	 * without an identity it runs in client mode.
	 * @param identity is the KeyStoreIdentity providing the local key store, may be null
	 * @param certificateVerifier is the {@link CertificateVerifier} supplying the trusted certificates, may be null
	 * @param strengthToUse is the expected cipher strength of the communication
	 * @param os is a PrintStream to log any debug messages to
	 * @return the SSLEngine object
	 * @throws AXSecurityException if the engine cannot be created
	 */
	public static SSLEngine createEngine(Identity identity,
			CertificateVerifier certificateVerifier,
			RestrictedCiphers.CipherStrength strengthToUse, 
			PrintStream os) throws AXSecurityException {

		if (identity == null && certificateVerifier == null) {
			throw new NullPointerException("Both identity and certificate verifier can't be null");
		}

		if (os == null) {
			DebugStreams.createDebugStream(SSLClient.class);
		}
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("TLS");
			
			// A null verifier yields PKIX trust managers over an empty key store, so no peer
			// certificate is trusted.
			TrustManager[] trustManagers = TrustManagerBuilder.buildTrustManagers(certificateVerifier);
			
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			if (identity != null) {
				// The identity must be a KeyStoreIdentity, otherwise the cast fails and the error
				// is wrapped as AXSecurityException.
				KeyStoreIdentity ksid = (KeyStoreIdentity) identity;

				kmf.init(ksid.getKeyStore(), identity.getPassword());
			} else {
				kmf.init(null, null);
			}

			KeyManager[] keyManagers = kmf.getKeyManagers();

			sc.init(keyManagers, trustManagers, SecurityConfig.getInstance()
					.getSecureRandom());

			SSLEngine engine = sc.createSSLEngine();
			
			// Having an identity decides the mode: server mode, with client certificates required
			// when a verifier is also given. Otherwise the engine runs in client mode.
			if (identity != null) {
				engine.setUseClientMode(false);
				if (certificateVerifier != null) {
					engine.setNeedClientAuth(true);
				}
			} else {
				engine.setUseClientMode(true);
			}

			// Null strength falls back to excluding export and weaker suites.
			if (strengthToUse == null) {
				  strengthToUse = RestrictedCiphers.CipherStrength.NoExportableCiphers;
			}
			
			int[] ciphersToUse = cipherSuitesFor(strengthToUse);
			String[] convertedCiphers = JSSEUtil.convertCiphers(ciphersToUse);
			engine.setEnabledCipherSuites(convertedCiphers);
			// The protocols of the sockets of the same mode: the suites above hold none for
			// TLSv1.3, which the BouncyCastle JSSE provider would otherwise still negotiate.
			engine.setEnabledProtocols(engine.getUseClientMode() ? SSLClientImpl.protocols : SSLServerImpl.defaultProtocols);

			return engine;
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	private static int[] cipherSuitesFor(RestrictedCiphers.CipherStrength strengthToUse) {
	  switch (strengthToUse) {
	    case AllCiphers:        return SSLFactory_bcfips.supportedCipherSuites;
	    case NoExportableCiphers:   return SSLFactory_bcfips.cipherSuitesWithoutExportAndWeaker;
	    case AtLeast128Bit:      return SSLFactory_bcfips.cipherSuitesWithoutBelow128Bit;
	    case MoreThan128Bit:         return SSLFactory_bcfips.cipherSuitesWithout128BitAndBelow;
	    case AtLeast256Bit:      return SSLFactory_bcfips.cipherSuitesWithoutBelow256Bit;
	  }
	  // Reached only if the enum gains a constant not handled above.
	  throw new IllegalArgumentException(strengthToUse.toString());
	}

}
