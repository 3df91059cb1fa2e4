/*
 * A JSSE key manager that offers a single identity under one fixed alias. The constructor collects
 * the issuer principals of the identity's signing chain. Every alias choice goes through
 * `selectAlias`, which offers the alias when the peer gives no issuer list or names one of those
 * issuers. The chain and the private key are fetched from the identity on each request, whatever
 * alias is asked for. Checked exceptions are rethrown unchecked, because the JSSE method
 * signatures allow no checked exceptions.
 */
package com.tibco.security.ssl.trust;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * A JSSE {@link X509ExtendedKeyManager} that wraps a TIBCO security identity.
 */
public class IdentityKeyManager extends X509ExtendedKeyManager
{
	/**
	 * This is the only alias ever returned; the certificate and key methods do not check it.
	 */
	private static final String ALIAS = "tibcofixed";
	private static final String[] ALIASES = new String[] { ALIAS };
	private final Identity identity;
	private final Set<Principal> issuers;

	/**
	 * Creates a JSSE {@link X509ExtendedKeyManager} for the security {@link Identity}.
	 * @param identity The identity.
	 */
	public IdentityKeyManager(Identity identity)
	{
		this.identity = identity;
		try
		{
			final Cert[] certChain = this.identity.getSigningCertChain();
			issuers = new HashSet<Principal>(certChain.length);
			for (int i = 0; i < certChain.length; i++)
			{
				// Issuer names are taken from every certificate in the chain, not only the leaf,
				// so a peer may name any of them.
				issuers.add(certChain[i].getCertificate().getIssuerX500Principal());
			}
		}
		catch (AXSecurityException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String chooseClientAlias(String[] keyType, Principal[] principals, Socket socket)
	{
		return selectAlias(principals);
	}

	private String selectAlias(Principal[] principals)
	{
		// No issuer constraint from the peer means the identity is offered unconditionally.
		if (null == principals || 0 == principals.length)
			return ALIAS;

		for (Principal principal : principals)
		{
			if (issuers.contains(principal))
				return ALIAS;
		}
		// Null tells JSSE that no suitable key exists, so no certificate is sent.
		return null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] principals, Socket socket)
	{
		return selectAlias(principals);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias)
	{
		try
		{
			return CertUtils.convertCertificateList(identity.getSigningCertChain());
		}
		catch (AXSecurityException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] principals)
	{
		return selectAlias(principals) == null ? null : ALIASES;
	}

	@Override
	public PrivateKey getPrivateKey(String alias)
	{
		try
		{
			final PK pk = identity.getSigningKey();
			// A signing key that is null becomes a null private key instead of an exception.
			return pk == null ? null : pk.getPrivateKey();
		}
		catch (AXSecurityException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] principals)
	{
		return selectAlias(principals) == null ? null : ALIASES;
	}	
	
	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
	{
		return selectAlias(issuers);
	}	
	
	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine)
	{
		return selectAlias(issuers);
	}	
}
