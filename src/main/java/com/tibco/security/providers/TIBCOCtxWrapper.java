/*
 * An SSLContextSpi that forwards engines and session contexts to a TLS SSLContext from the
 * IAIK_JSSE provider, and sets itself up at construction from the standard javax.net.ssl system
 * properties. engineInit, when given no managers, builds PKIX trust managers from the store found
 * by loadTrustStore. It then does one of two things: by default it loads key managers through
 * loadKeyManagers and initializes the delegate, or, when the UseIdentity property is true, it
 * loads an Identity and a certificate verifier built from the trust store's certificate entries.
 * The identity and certVerifier fields decide where socket factories come from: when both are
 * null, the delegate's factories are wrapped in TIBCOSSLSocketFactory or
 * TIBCOSSLServerSocketFactory; otherwise SSLFactory creates them. System properties are read and
 * store files are opened inside AccessController.doPrivileged.
 */
package com.tibco.security.providers;

import com.entrust.toolkit.util.SecureStringBuffer;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.ExtendedCertificateVerifier;
import com.tibco.security.ssl.SSLFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the Entrust TLS {@link SSLContext} implementation.
 * 
 */
public class TIBCOCtxWrapper extends SSLContextSpi
{
	private final static Logger logger = LoggerFactory.getLogger(TIBCOCtxWrapper.class);

	/**
	 * The native SSLContext implementation from Entrust.
	 */
	private final SSLContext delegate;

	/**
	 * Set only by engineInit in identity mode; a non-null value sends socket factory creation to
	 * SSLFactory instead of the delegate.
	 */
	private Identity identity;
	/**
	 * Built only when identity is non-null, from the trust store's certificate entries; it is
	 * passed to SSLFactory together with identity.
	 */
	private CertificateVerifier certVerifier;
	/**
	 * Used only to build the java.home fallback paths in loadTrustStore.
	 */
	private final static String fileSeparator = File.separator;

	/**
	 * Creates the associated TLS {@link SSLContext} implementation provided by
	 * Entrust. Automatically initializes the {@link SSLContextSpi} and the
	 * associated delegate using {@link #loadTrustStore()} and
	 * {@link #loadKeyManagers()}.
	 */
	public TIBCOCtxWrapper()
	{
		try
		{
			// delegate must be assigned before engineInit, because engineInit ends by calling
			// delegate.init; any failure here, including a missing provider, becomes a
			// RuntimeException, so no half-built wrapper is returned.
			this.delegate = SSLContext.getInstance("TLS", "IAIK_JSSE");
			engineInit(null, null, null);
		}
		catch (Exception e)
		{
			logger.error(e.toString(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null instead of throwing when the file is absent or cannot be opened; every caller
	 * reads null as "no store file found".
	 */
	private static FileInputStream openFile(final File file) throws Exception
	{
		return AccessController.doPrivileged(new PrivilegedExceptionAction<FileInputStream>()
		{
			@Override
			public FileInputStream run() throws Exception
			{
				try
				{
					if (!file.exists())
						return null;
					else
						return new FileInputStream(file);
				}
				catch (FileNotFoundException fnf)
				{
					return null;
				}
			}
		});
	}

	/**
	 * Resolves the key store path (javax.net.ssl.keyStore, else user.home/.keystore) and loads it
	 * with the configured type, provider and password; for example, with the property unset and
	 * user.home=/home/app it reads /home/app/.keystore. It returns null when no file is found. The
	 * value "NONE" skips the file and loads from a null stream.
	 */
	static Identity loadIdentity() throws Exception
	{
		FileInputStream in = null;
		File file = null;

		// Values are gathered inside the privileged block, because reading system properties can
		// need permission; the anonymous class can only fill a final map, not assign locals.
		final Map<String, String> map = new HashMap<String, String>();
		AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
		{
			@Override
			public Void run() throws Exception
			{
				map.put("keyStore", System.getProperty("javax.net.ssl.keyStore"));
				map.put("keyStoreType", System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
				map.put("keyStoreProvider", System.getProperty("javax.net.ssl.keyStoreProvider", ""));
				map.put("keyStorePasswd", System.getProperty("javax.net.ssl.keyStorePassword", ""));
				map.put("userHome", System.getProperty("user.home"));
				return null;
			}
		});
		String keyStore = map.get("keyStore");

		// For "NONE", in stays null, and KeyStore.load(null, ...) initializes the store without
		// reading a file.
		if (!"NONE".equals(keyStore))
		{
			if (keyStore != null)
			{
				file = new File(keyStore);
				in = openFile(file);
			}
			else
			{
				String userHome = map.get("userHome");
				file = new File(userHome, ".keystore");
				in = openFile(file);
			}
			if (in != null)
			{
				// The resolved path replaces the property value only for the debug log below.
				keyStore = file.getPath();
			}
			else
			{
				// There is no identity.
				return null;
			}
		}
		String keyStoreType = map.get("keyStoreType");
		String keyStoreProvider = map.get("keyStoreProvider");

		if (logger.isDebugEnabled())
		{
			logger.debug("keyStore is: " + keyStore);
			logger.debug("keyStore type is : " + keyStoreType);
			logger.debug("keyStore provider is : " + keyStoreProvider);
		}

		// INITIALIZE KEYSTORE
		if (logger.isDebugEnabled())
			logger.debug("init keystore");

		KeyStore ks;
		// An empty provider (the default "") lets KeyStore pick the highest-priority provider that
		// supports the type.
		if (keyStoreProvider.length() == 0)
			ks = KeyStore.getInstance(keyStoreType);
		else
			ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);

		final String keyStorePassword = map.get("keyStorePasswd");
		final SecureStringBuffer securePassword = new SecureStringBuffer(keyStorePassword);
		ks.load(in, securePassword.toCharArray());
		final Identity identity = IdentityFactory.createIdentity(ks, securePassword.toCharArray());
		// The stream is closed only after the Identity has been built from the loaded store.
		if (in != null)
		{
			// close the stream
			in.close();
			in = null;
		}
		return identity;
	}

	/**
	 * Uses the same path resolution and "NONE" handling as loadIdentity, but turns the store into
	 * KeyManagers from the default KeyManagerFactory algorithm; a null return (no file) is passed
	 * on by engineInit to delegate.init.
	 */
	static KeyManager[] loadKeyManagers() throws Exception
	{
		FileInputStream fs = null;
		File file = null;
		KeyStore ks = null;

		final Map<String, String> map = new HashMap<String, String>();
		AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
		{
			@Override
			public Void run() throws Exception
			{
				map.put("keyStore", System.getProperty("javax.net.ssl.keyStore"));
				map.put("keyStoreType", System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
				map.put("keyStoreProvider", System.getProperty("javax.net.ssl.keyStoreProvider", ""));
				map.put("keyStorePasswd", System.getProperty("javax.net.ssl.keyStorePassword", ""));
				map.put("userHome", System.getProperty("user.home"));
				return null;
			}
		});
		String keyStore = map.get("keyStore");

		if (!"NONE".equals(keyStore))
		{
			if (keyStore != null)
			{
				file = new File(keyStore);
				fs = openFile(file);
			}
			else
			{
				String userHome = map.get("userHome");
				file = new File(userHome, ".keystore");
				fs = openFile(file);
			}

			if (fs != null)
			{
				keyStore = file.getPath();
			}
			else
			{
				// There is no identity.
				return null;
			}
		}
		String keyStoreType = map.get("keyStoreType");
		String keyStoreProvider = map.get("keyStoreProvider");

		if (logger.isDebugEnabled())
		{
			logger.debug("keyStore is: " + keyStore);
			logger.debug("keyStore type is : " + keyStoreType);
			logger.debug("keyStore provider is : " + keyStoreProvider);
		}

		// INITIALIZE KEYSTORE
		if (logger.isDebugEnabled())
		           logger.debug("init keystore");

		if (keyStoreProvider.length() == 0)
			ks = KeyStore.getInstance(keyStoreType);
		else
			ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
		// For non-PKCS11 types, the same password both loads the store and recovers keys in
		// kmf.init, so every key entry must share the store password.
		ks.load(fs, map.get("keyStorePasswd").toCharArray());

		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// For PKCS11, the key password passed to the factory is null; the store password was
		// already used in load above.
		if("PKCS11".equals(keyStoreType)){
			// Use the PKCS#11 configured keystore
			kmf.init(ks, null);
		} else {
		char[] keyPass = map.get("keyStorePasswd").toCharArray();
		kmf.init(ks, keyPass);
		}

		if (fs != null)
		{
			fs.close();
			fs = null;
		}

		return kmf.getKeyManagers();
	}

	/**
	 * Resolves the trust store in this order: javax.net.ssl.trustStore, then
	 * java.home/lib/security/jssecacerts, then java.home/lib/security/cacerts. For example, with
	 * java.home=/opt/jre and no property, it tries /opt/jre/lib/security/jssecacerts and then
	 * /opt/jre/lib/security/cacerts. If no file is found, it still loads an empty store of the
	 * configured type.
	 */
	static KeyStore loadTrustStore() throws Exception
	{

		FileInputStream fs = null;
		File file = null;
		KeyStore ks = null;
		char[] passphrase = null;

		final Map<String, String> map = new HashMap<String, String>();
		AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
		{
			@Override
			public Void run() throws Exception
			{
				map.put("trustStore", System.getProperty("javax.net.ssl.trustStore"));
				map.put("javaHome", System.getProperty("java.home"));
				map.put("trustStoreType", System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
				map.put("trustStoreProvider", System.getProperty("javax.net.ssl.trustStoreProvider", ""));
				map.put("trustStorePasswd", System.getProperty("javax.net.ssl.trustStorePassword", ""));
				return null;
			}
		});
		String trustStore = map.get("trustStore");

		if (!"NONE".equals(trustStore))
		{
			if (trustStore != null)
			{
				file = new File(trustStore);
				fs = openFile(file);
			}
			else
			{
				String javaHome = map.get("javaHome");
				file = new File(javaHome + fileSeparator + "lib" + fileSeparator + "security" + fileSeparator + "jssecacerts");
				if ((fs = openFile(file)) == null)
				{
					file = new File(javaHome + fileSeparator + "lib" + fileSeparator + "security" + fileSeparator + "cacerts");
					fs = openFile(file);
				}
			}

			if (fs != null)
			{
				trustStore = file.getPath();
			}
			else
			{
				// This text only feeds the debug log; fs stays null, so load below yields an empty
				// store.
				trustStore = "No File Available, using empty keystore.";
			}
		}
		String trustStoreType = map.get("trustStoreType");
		String trustStoreProvider = map.get("trustStoreProvider");

		if (logger.isDebugEnabled())
		{
			logger.debug("trustStore is: " + trustStore);
			logger.debug("trustStore type is : " + trustStoreType);
			logger.debug("trustStore provider is : " + trustStoreProvider);
		}

		// The type defaults to KeyStore.getDefaultType(), so it is empty only when the property is
		// set to ""; the method then returns null.
		if (trustStoreType.length() != 0)
		{
			if (logger.isDebugEnabled())
				logger.debug("init truststore");
			if (trustStoreProvider.length() == 0)
				ks = KeyStore.getInstance(trustStoreType);
			else
				ks = KeyStore.getInstance(trustStoreType, trustStoreProvider);

			passphrase = null;
			String passwd = map.get("trustStorePasswd");
			// An empty password (the default) becomes a null passphrase, so the store is loaded
			// without an integrity password.
			if (passwd.length() != 0)
				passphrase = passwd.toCharArray();

			ks.load(fs, passphrase);
			// The passphrase copy is overwritten with zeros once load has used it.
			if (passphrase != null)
			{
				for (int i = 0; i < passphrase.length; i++)
				{
					passphrase[i] = 0;
				}
			}
		}

		if (fs != null)
		{
			fs.close();
			fs = null;
		}
		return ks;
	}

	/**
	 * Engine creation and the session contexts below always forward to the delegate, whatever
	 * identity and certVerifier hold.
	 */
	@Override
	protected SSLEngine engineCreateSSLEngine()
	{
		return delegate.createSSLEngine();
	}

	@Override
	protected SSLEngine engineCreateSSLEngine(String peerHost, int peerPort)
	{
		return delegate.createSSLEngine(peerHost, peerPort);
	}

	@Override
	protected SSLSessionContext engineGetClientSessionContext()
	{
		return delegate.getClientSessionContext();
	}

	@Override
	protected SSLSessionContext engineGetServerSessionContext()
	{
		return delegate.getServerSessionContext();
	}

	/**
	 * With neither identity nor certVerifier set, the delegate's factory is wrapped so its server
	 * sockets are filtered. Otherwise SSLFactory builds one restricted to NoExportableCiphers. The
	 * checked AXSecurityException is rethrown unchecked because this SPI method declares none.
	 */
	@Override
	protected SSLServerSocketFactory engineGetServerSocketFactory()
	{
		if (identity == null && certVerifier == null)
		{
			SSLServerSocketFactory serverSocketFactory = delegate.getServerSocketFactory();
			return new TIBCOSSLServerSocketFactory(serverSocketFactory);
		}
		else
		{
			SSLFactory sslFactory;
			try
			{
				sslFactory = SSLFactory.getInstance();
				return sslFactory.createSSLServerSocketFactory(identity, certVerifier, RestrictedCiphers.CipherStrength.NoExportableCiphers);
			}
			catch (AXSecurityException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Same choice as engineGetServerSocketFactory, but for client sockets, through
	 * createSSLClientFactory.
	 */
	@Override
	protected SSLSocketFactory engineGetSocketFactory()
	{
		if (identity == null && certVerifier == null)
		{
			SSLSocketFactory socketFactory = delegate.getSocketFactory();
			return new TIBCOSSLSocketFactory(socketFactory);
		}
		else
		{
			SSLFactory sslFactory;
			try
			{
				sslFactory = SSLFactory.getInstance();
				return sslFactory.createSSLClientFactory(identity, certVerifier, RestrictedCiphers.CipherStrength.NoExportableCiphers);
			}
			catch (AXSecurityException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Defaults are loaded only when both km and tm are null; if a caller passes either, both are
	 * handed to delegate.init unchanged. A failure while loading defaults is logged at info and
	 * leaves that manager array null. In identity mode with a found identity, the method returns
	 * before delegate.init.
	 */
	@Override
	protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException
	{
		if (km == null && tm == null)
		{
			try
			{
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
				tmf.init(loadTrustStore());
				tm = tmf.getTrustManagers();
			}
			catch (Exception e)
			{
				logger.info("Error trying to set default trust managers: " + e, e);
			}
			try
			{
				// Boolean.getBoolean is true only if the property equals "true", ignoring case;
				// unset or any other value selects key managers.
				if (!Boolean.getBoolean("com.tibco.security.providers.TIBCOCtxWrapper.UseIdentity"))
				{
					km = loadKeyManagers();
				}
				else
				{
					identity = loadIdentity();
					// With an identity, socket factories come from SSLFactory instead of the delegate.
					if (identity != null)
					{
						// Only certificate entries of a freshly reloaded trust store are trusted
						// here; the tm array built above is not used on this path.
						final TrustedCerts trustedCerts = TrustedCertsFactory.createTrustedCerts(loadTrustedCertificates());
						certVerifier = new ExtendedCertificateVerifier(trustedCerts, null);
						return;
					}
				}
			}
			catch (Exception e)
			{
				logger.info("Error trying to set default key managers: " + e, e);
			}
		}

		try
		{
			if (km != null && logger.isTraceEnabled())
			{
				logger.trace("Initialized with a KeyManager: " + Arrays.toString(km));
			}
		}
		catch (Throwable t)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Initialized with a KeyManager: " + Arrays.toString(km));
			}
		}

		// sr may be null, in which case SSLContext.init uses a default source of randomness.
		delegate.init(km, tm, sr);
	}

	/**
	 * Reloads the trust store through loadTrustStore, keeps only certificate entries (not key
	 * entries), and casts each one to X509Certificate.
	 */
	private X509Certificate[] loadTrustedCertificates() throws Exception, KeyStoreException
	{
		final KeyStore trustStore = loadTrustStore();
		final List<X509Certificate> trustedCertificates = new ArrayList<X509Certificate>();
		for (final Enumeration<String> eAliases = trustStore.aliases(); eAliases.hasMoreElements();)
		{
			final String alias = eAliases.nextElement();
			if (trustStore.isCertificateEntry(alias))
				trustedCertificates.add((X509Certificate) trustStore.getCertificate(alias));
		}
		// The array is sized to the list, so a store with no certificate entries yields a
		// zero-length array.
		return trustedCertificates.toArray(new X509Certificate[trustedCertificates.size()]);
	}
}
