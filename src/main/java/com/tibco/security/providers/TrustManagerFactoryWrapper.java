/*
 * A TrustManagerFactorySpi that routes every call to a TrustManagerFactory for the platform's
 * default algorithm, taken from a provider fixed by name, and supplies its own trust store when it
 * is initialised with none. Trust managers come from that inner factory, so one of the engineInit
 * methods must run before engineGetTrustManagers.
 */
package com.tibco.security.providers;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

import org.slf4j.LoggerFactory;

public class TrustManagerFactoryWrapper extends TrustManagerFactorySpi
{
	private final TrustManagerFactory trustManagerFactory;

	public TrustManagerFactoryWrapper()
	{
		try
		{
			// Either lookup failure is logged and rethrown unchecked, so construction fails rather
			// than leaving the final field unset.
			this.trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "IAIK_JSSE");
		}
		catch (NoSuchAlgorithmException e) {
			LoggerFactory.getLogger(TrustManagerFactory.class).error(e.toString(), e);
			throw new RuntimeException(e);
		}
		catch (NoSuchProviderException e) {
			LoggerFactory.getLogger(TrustManagerFactory.class).error(e.toString(), e);
			throw new RuntimeException(e);
		}
	}

	protected TrustManager[] engineGetTrustManagers()
	{
		return this.trustManagerFactory.getTrustManagers();
	}

	protected void engineInit(KeyStore keystore) throws KeyStoreException
	{
		// A null keystore is replaced with TIBCOCtxWrapper.loadTrustStore(); any exception from
		// that call becomes a RuntimeException, not the declared KeyStoreException.
		if (keystore == null)
			try {
				keystore = TIBCOCtxWrapper.loadTrustStore();
			}
			catch (Exception e) {
				LoggerFactory.getLogger(TrustManagerFactory.class).error(e.toString(), e);
				throw new RuntimeException(e.toString(), e);
			}
		this.trustManagerFactory.init(keystore);
	}

	protected void engineInit(ManagerFactoryParameters managerfactoryparameters) throws InvalidAlgorithmParameterException
	{
		// Passed through as is, with no fallback store for this form of initialisation.
		this.trustManagerFactory.init(managerfactoryparameters);
	}
}
