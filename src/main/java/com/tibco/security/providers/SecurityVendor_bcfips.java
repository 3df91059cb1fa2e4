/*
 * Supplies the BouncyCastle FIPS-backed security configuration. When the class loads, it sets
 * default key store system properties, then swaps the single installed TLS provider for a new
 * instance built on the BCFIPS provider. The constructor fixes the shared SecureRandom, which
 * later feeds encrypted byte arrays, and it refuses to run outside FIPS mode. The allocate methods
 * each return a new object of the bouncycastle implementation classes. getProvider and
 * getJCEProvider expose the provider captured during class initialization.
 */
package com.tibco.security.providers;

import com.tibco.crypto.util.cryptoVersion;
import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.ShroudedPK;
import com.tibco.security.TrustedCerts;
import com.tibco.security.X509Verifier;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.impl.bouncycastle.EncryptedStringBufferImpl;
import com.tibco.security.impl.bouncycastle.CSRImpl;
import com.tibco.security.impl.bouncycastle.CertImpl;
import com.tibco.security.impl.bouncycastle.KeyStoreIdentity;
import com.tibco.security.impl.bouncycastle.EncryptedByteArrayImpl;
import com.tibco.security.impl.bouncycastle.ShroudedPKImpl;
import com.tibco.security.impl.bouncycastle.TrustedCertsImpl;
import com.tibco.security.impl.bouncycastle.PKImpl;
import com.tibco.security.impl.bouncycastle.X509VerifierImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

public class SecurityVendor_bcfips extends SecurityConfig{

	/**
	 * Captured once in the static initializer and shared by every instance.
	 */
	final static Provider provider;
	/**
	 * Static, so each constructor call replaces it for all instances. It stays null until the
	 * first instance is built.
	 */
	static SecureRandom secureRandom = null;

	static {
		/*
		 * Outside IBM JVMs, default the key store to the BCFKS cacerts file.
		 */
		if(!System.getProperty("java.vendor").toLowerCase().contains("ibm")) {
			final String javaHome = System.getProperty("java.home");
			setPropertyIfAbsent("javax.net.ssl.keyStore", javaHome + "/lib/security/cacerts.bcfks");
			setPropertyIfAbsent("javax.net.ssl.keyStoreType", "BCFKS");
			setPropertyIfAbsent("javax.net.ssl.keyStoreProvider", "BCFIPS");
			setPropertyIfAbsent("javax.net.ssl.keyStorePassword", "changeit");
		}
		// Runs after the property defaults. Any RuntimeException it throws aborts class
		// initialization.
		provider = registerBcfipsProvider();
	}

	private static void setPropertyIfAbsent(final String key, final String value) {
		// Existing values are never overwritten, so properties already set, for example with -D,
		// take precedence over these defaults.
		if (System.getProperty(key) == null) {
			// Values of keys ending in Password are masked in the log.
			logger.debug("Setting property " + key + " with value " + (key.endsWith("Password") ? "********" : value));
			System.setProperty(key, value);
		} else {
			logger.debug("Property " + key + " is already set.");
		}
	}

		
	private static Provider registerBcfipsProvider() {
		// BCFIPS must already be installed under that name, because this method only looks it up
		// and never adds it.
		final Provider provider = Security.getProvider("BCFIPS");

		/*
		 * Replaces the only TLS provider with a new instance built on BCFIPS, registered at position 2.
		 */
		try {
			// Exactly one provider offering SSLContext.TLS is accepted. With zero or several, a
			// plain RuntimeException is thrown that none of the catch clauses below match, so it
			// propagates out of the static initializer.
			final Provider [] providers = Security.getProviders("SSLContext.TLS");
			if (providers.length == 1) {
				final Provider bcjsseProvider = providers[0];
				final Class<?> providerClass = bcjsseProvider.getClass();
				// Reflection builds a fresh instance of that same provider class through its
				// constructor taking a Provider, passing BCFIPS in.
				final Constructor<?> constructor = providerClass.getConstructor(Provider.class);
				final Provider bcjsseProviderInstance = (Provider) constructor.newInstance(provider);
				// Removal must come first, because insertProviderAt does nothing and returns -1
				// while a provider of the same name is installed. Position 2 is one-based, so the
				// new instance becomes second in preference.
				Security.removeProvider(bcjsseProvider.getName());
				Security.insertProviderAt(bcjsseProviderInstance, 2);
			} else {
				logger.error("Could not initialize TLS provider: " + Arrays.toString(providers));
				throw new RuntimeException("Found : " + Arrays.toString(providers));
			}

		} catch (NoSuchMethodException nsme) {
			// A missing Provider-taking constructor is fatal except when java.vendor mentions ibm.
			// In that case the providers are left as found.
			if (!System.getProperty("java.vendor").toLowerCase().contains("ibm")) {
				logger.error(nsme.toString(), nsme);
				throw new RuntimeException(nsme);
			} else {
				logger.info("IBM Native JSSE provider will be used");
			}
		} catch (SecurityException | InstantiationException | IllegalAccessException  | IllegalArgumentException | InvocationTargetException e) {
			// Every other reflection failure is logged and rethrown unchecked.
			logger.error(e.toString(), e);
			throw new RuntimeException(e);
		}

		logger.info("BouncyCastle provider is initialized in FIPS mode, BCFIPS version: " + provider.getVersion()
								+ ", TIBCO version: " + cryptoVersion.getVersion());

		return provider;
	}

	public SecurityVendor_bcfips(SecureRandom random, boolean fipsMode) {
		if (!fipsMode) {
			throw new UnsupportedOperationException(
					"FIPS mode must be enabled");
		}
		
		if (random != null) {
			// A caller-supplied generator is stored as given, without reseeding.
			secureRandom = random;
		} else {
		    try {
		    	// DEFAULT is requested from BCFIPS by name, and any failure becomes an unchecked
		    	// exception.
		    	secureRandom = SecureRandom.getInstance("DEFAULT", "BCFIPS");
		    } catch (NoSuchAlgorithmException nsa) {
		    	throw new RuntimeException("Missing SHA1PRNG Secure Random: " + nsa.getMessage());
		    } catch (Exception e) {
		    	throw new RuntimeException("cannot initialize RNG: " + e.getMessage());
		    } 
		    // Only a generator obtained here has 16 bytes of its own generated seed mixed in
		    // through setSeed.
		    secureRandom.setSeed(secureRandom.generateSeed(16));
		}
	}

	@Override
	public String getJCEProvider(int purpose) {
		// Code 1 always maps to BCFIPS by name. Every other code uses the registered
		// provider's name.
		if (purpose == SYMMETRIC_ENCRYPTION) {
			return "BCFIPS";
		}
		return provider.getName();
	}

	@Override
	public SecureRandom getSecureRandom() {
		return secureRandom;
	}

	
	@Override
	public Identity allocateIdentity() throws AXSecurityException {
		return new KeyStoreIdentity();
	}

	
	@Override
	public Cert allocateCert() throws AXSecurityException {
		return new CertImpl();
	}

	@Override
	public PK allocatePK() throws AXSecurityException {
		return new PKImpl();
	}

	@Override
	public TrustedCerts allocateTrustedCerts() throws AXSecurityException {
		return new TrustedCertsImpl();
	}

	@Override
	public ShroudedPK allocateShroudedPK() throws AXSecurityException {
		return new ShroudedPKImpl();
	}

	@Override
	public CSR allocateCSR() throws AXSecurityException {
		try {
			// CSRImpl may depend on classes absent at run time, and the resulting
			// NoClassDefFoundError becomes a checked AXSecurityException.
			return new CSRImpl();
		} catch (final NoClassDefFoundError e) {
			throw new AXSecurityException("Unsupported in this release? Check that all libraries are installed "+e);
		}
	}

	@Override
	public X509Verifier getX509Verifier() throws AXSecurityException {
		return new X509VerifierImpl();
	}

	@Override
	public EncryptedByteArray allocateEncryptedByteArray()
			throws AXSecurityException {
		// Passes the shared static generator, so the array uses whatever random the most recently
		// constructed instance set.
		return new EncryptedByteArrayImpl(secureRandom);
	}

	@Override
	public EncryptedStringBuffer allocateEncryptedStringBuffer()
			throws AXSecurityException {
		return new EncryptedStringBufferImpl();
	}

	@Override
	public boolean isFIPSMode() {
		// Always true, matching the constructor's refusal of non-FIPS mode.
		return true;
	}

	@Override
	public Provider getProvider() {
		return provider;
	}
}
