package com.tibco.security.ssl.chain;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SSLFactory_entrust6;
import com.tibco.security.ssl.internal.DebugStreams;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLConstants;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLServerContext;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL server socket factory backed by the IAIK SSL library.
 */
public class EntrustSSLServerFactory
extends SSLServerSocketFactory
implements SSLServer
{

	/*
	 * Member variables
	 */

	private final Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");

	/**
	 * The SSL context.
	 */
	SSLServerContext context;

	/**
	 * The Identity.
	 */
	Identity identity;

	/*
	 * Configuration
	 */

	/**
	 * Configure this with the given <code>Identity</code> and certificate 
	 * verifier.
	 * <p>
	 * If <em>identity</em> has both a signing and encryption identity, 
	 * the encryption identity is used first. 
	 * <p>
	 * @param identity    The identity to use.
	 * @param verifier    Callback for processing peer identity.
	 * @param requireAuth Require peer authentication.
	 * @param preferred   [Optional] The cipher suite preference order
	 * specified as an array of cipher suite ID's. If <code>null</code>
	 * any of the supported suites are allowed.
	 * @param debugPrint  Where to send debug messages; if <code>null</code>,
	 * a default debug stream is looked up.
	 * @throws AXSecurityException
	 */
	public void configure(final Identity identity,
						  final CertificateVerifier verifier,
						  final boolean requireAuth,
						  final int preferred[],
						  PrintStream debugPrint)
	throws AXSecurityException
	{
		// The null checks below still guard debugPrint, so a null result here simply leaves debug
		// output off.
		if (null==debugPrint)
			debugPrint = DebugStreams.createDebugStream(SSLServer.class); 

		this.identity = identity;

		// create the SSL context
		context = new SSLServerContext();

		Cert certificates[] = null;
		Cert signingCerts[] = null;

		PK pkPrivateKey = null;
		PK sigPrivateKey = null;

		// lookup encryption identity
		try {
			// If either lookup throws, the key stays null and the encryption step below is
			// skipped. A chain found without its key is skipped the same way.
			certificates = identity.getEncryptionCertChain();
			pkPrivateKey = identity.getEncryptionKey();
		}
		catch (AXSecurityException ex) { 
			/* */
		}
		// lookup signature identity
		try {
			// Same rule for signing. An identity with neither key leaves the context without
			// server credentials.
			signingCerts = identity.getSigningCertChain();
			sigPrivateKey = identity.getSigningKey();
		}
		catch (AXSecurityException ex) { 
			/* */
		}

		boolean dsaKey = false; // signing certificate uses a DSA signature

		// set encryption identity first
		if (null!=pkPrivateKey) {
			if (null!=debugPrint)
				debugPrint.println("setting encryption key"); 

			KeyAndCert keyandcert = new KeyAndCert(CertUtils.convertCertificateList(certificates), 
												   pkPrivateKey.getPrivateKey());
			context.addServerCredentials(keyandcert, 257);
		}

		// set signature identity
		if (null!=sigPrivateKey) {
			if (null!=debugPrint)
				debugPrint.println("setting signing key"); 

			// Only the first certificate of the chain is checked, so the signing chain must be
			// non-empty once a signing key exists. The match ignores case, so "SHA1withDSA" and
			// "SHA256withECDSA" both count as DSA.
			dsaKey = (-1 != 
					  signingCerts[0].getCertificate().getSigAlgName().toUpperCase().indexOf("DSA"));

			if (dsaKey) {
				// DSA credentials go through the chain-and-key overload instead of a KeyAndCert.
				context.addServerCredentials(CertUtils.convertCertificateList(signingCerts), 
											 sigPrivateKey.getPrivateKey());
			}
			else {
				KeyAndCert keyandcerts = new KeyAndCert(CertUtils.convertCertificateList(signingCerts), 
														sigPrivateKey.getPrivateKey());
				context.addServerCredentials(keyandcerts, 1);
			}
		}

		// The client certificate is only requested here; the verifier that checks it is installed
		// below, and only when requireAuth is true.
		context.setRequestClientCertificate(requireAuth);

		if (null!=preferred) {
			// set required cipher suites (in order).
			context.setEnabledCipherSuites(SSLSupport.toCipherSuites(preferred));
		}
		else {
			// set required cipher suites to all supported
			context.setEnabledCipherSuites(SSLSupport.toCipherSuites(SSLFactory_entrust6.supportedCipherSuites));

			// update the values on the SSL context.
			context.updateCipherSuites();
		}

		// configure protocols supported (0x0300 = SSLv3, 0x0301 = TLSv1)
		int minVer = SSLFactory.server_enableSSLv3 ? SSLConstants.VERSION_SSL30 : SSLConstants.VERSION_TLS10;
		// The maximum is always TLS 1.0. The minimum drops to SSL 3.0 only when server_enableSSLv3
		// is set.
		int maxVer = SSLConstants.VERSION_TLS10;
		context.setAllowedProtocolVersions(minVer, maxVer);

		// With a DSA signing key, every enabled suite whose name contains "RSA" in any case is
		// removed, whatever the preferred list asked for.
		if (dsaKey) {
			// clear RSA cipher suites
			CipherSuiteList suites = context.getEnabledCipherSuiteList();
			// Matches are collected first and removed after the loop, so the list is not changed
			// while its enumeration is live.
			Vector<CipherSuite> rsa = new Vector<CipherSuite>();
			for (Enumeration e = suites.elements(); e.hasMoreElements(); ) {
				CipherSuite suite = (CipherSuite) e.nextElement();
				final String name = suite.getName();
				if (null != name && -1 != name.toUpperCase().indexOf("RSA"))
					rsa.add(suite);
			} // end for... enum CipherSuites

			// The list is written back only when something was removed.
			if (0 < rsa.size()) {
				for (CipherSuite suite : rsa)
					suites.remove(suite);
				// update the list
				context.setEnabledCipherSuiteList(suites);
			} // end if... prune list of RSA suites

		}

		if (requireAuth) {
			context.setChainVerifier(new ChainVerifierAdapter(verifier, debugPrint, false));
		}

		if (null!=debugPrint) {
			context.setDebugStream(debugPrint);
		}
	} // end configure

	/*
	 * Override SSLServerSocketFactory
	 */

	/**
	 * Creates a <code>ServerSocket</code> which listens on port, accepts connections 
	 * and creates TLS objects when it accepts a connection. Note that incoming connections 
	 * are not accepted until one of the <code>accept</code> methods are invoked,
	 * causing <code>accept</code> to block. At this point, if there is an incoming
	 * connection attempt, a TLS object is returned.
	 * If port is 0 any port may be chosen.
	 * @return a socket for accepting a TLS connection.
	 */
	public java.net.ServerSocket createServerSocket(int port) 
	throws java.io.IOException                          
	{                                                   
		// Every socket shares this factory's context, so configure must have run first.
		return new iaik.security.ssl.SSLServerSocket(port, context);
	}

	/**
	 * Creates a <code>ServerSocket</code> which listens on port, accepts connections 
	 * and creates TLS objects when it accepts a connection. Note that incoming connections 
	 * are not accepted until one of the <code>accept</code> methods are invoked,
	 * causing <code>accept</code> to block. At this point, if there is an incoming
	 * connection attempt, a TLS object is returned.
	 * If port is 0 any port may be chosen.
	 * 
	 * @param port The port number for the ServerSocket.
	 * @param backlog connect request queue size.
	 * @return ssl server socket object.
	 */
	public java.net.ServerSocket createServerSocket(int port, int backlog) 
	throws java.io.IOException                                             
	{                                                                      
		return new iaik.security.ssl.SSLServerSocket(port, backlog, context);
	}

	/**
	 * Creates a <code>ServerSocket</code> which listens on port, accepts connections 
	 * and creates TLS objects when it accepts a connection. Note that incoming connections 
	 * are not accepted until one of the <code>accept</code> methods are invoked,
	 * causing <code>accept</code> to block. At this point, if there is an incoming
	 * connection attempt, a TLS object is returned.
	 * If port is 0 any port may be chosen.
	 * 
	 * @param port The port number for the ServerSocket.
	 * @param backlog connect request queue size.
	 * @param localIP local IP address for this socket.
	 * @return ssl server socket object.
	 */
	public java.net.ServerSocket createServerSocket(int port, int backlog, java.net.InetAddress localIP) 
	throws java.io.IOException                                                                         
	{                                                                                                  
		return new iaik.security.ssl.SSLServerSocket(port, backlog, localIP, context);
	}                                                                                                  

	/*
	 * SSLServer interface
	 */

	/**
	 * Accept a peer connection.
	 * 
	 * @param socket the socket used for accepting connections.
	 * @return Socket for communication with the peer.
	 */
	public Socket accept(ServerSocket socket) 
	throws AXSecurityException, IOException
	{
		// The handshake and peer verification are left to the socket, and postAccept adds no
		// further step.
		return socket.accept();
	}

	/**
	 * Done processing (accept and verify) peer connection.
	 * 
	 * @param socket The socket used for communication with the peer.
	 */
	public void postAccept(Socket socket) 
	throws AXSecurityException, IOException
	{
		// does nothing
	}

	/**
	 * Retrieve default cipher suites.
	 * 
	 * @return the default cipher suites
	 */
	public String[] getDefaultCipherSuites()
	{
		// Reflects the context's current enabled list, including removals made by the DSA pruning
		// and by setDisabledCiphers.
		return SSLSupport.cipherNames(context.getEnabledCipherSuiteList());
	}

	/**
	 * Retrieve supported cipher suites.
	 * 
	 * @return the supported cipher suites
	 */
	public String[] getSupportedCipherSuites()
	{
		return SSLSupport.getCipherNames();
	}

	/**
	 * Obtain negotiated SSL or TLS connection parameters.
	 *
	 * @param socket the TCP socket conenction for this TLS session
	 * @return TLS/SSL connection parameters.
	 * @throws AXSecurityException if an error occurs retrieving parameters
	 */
	public SSLInfo getSSLInfo(final Socket socket)
	throws AXSecurityException
	{
		return SSLSupport.getSSLInfo(socket);
	}

	/**
	 * Valid levels are 0 to 4; 0 keeps every suite.
	 */
	private int disabledCiphers = 0;
	
	@Override
	public void setDisabledCiphers(final int level) {
		// Suites are only ever removed, so lowering the level later does not restore suites a
		// higher level dropped; only a new configure does. The level is stored before the check,
		// so an out-of-range value stays recorded even though restrictCipherSuites throws.
		this.disabledCiphers = level;
		restrictCipherSuites();
	}
	
	@Override
	public int getDisabledCiphers() {
		return this.disabledCiphers;
	}
	
	private void restrictCipherSuites() {
		boolean fipsMode = SecurityConfig.getInstance().isFIPSMode();
		
		if (logger.isDebugEnabled())
			logger.debug("Restricting ciphers to " + disabledCiphers + ", i.e. " +
					RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers) +
					(fipsMode ? "; intersecting with FIPS ciphers" : ""));
		
		CipherSuiteList suiteList = context.getEnabledCipherSuiteList();
		// Iterating a copy lets entries be removed from suiteList inside the loop.
		CipherSuite[] ciphers = suiteList.toArray(); // copy underlying array and iterate
		// and conditionally remove selected entries
		for (int i = 0; i < ciphers.length; i++) {
			CipherSuite theCipher = ciphers[i];
			// Key-length levels cut progressively: with getKeyLength values 5, 16 and 32, level 2
			// keeps 16 and 32, while levels 3 and 4 keep only 32. Level 1 looks only at
			// isExportable.
			switch (this.disabledCiphers) {
				case 0:
					// no ciphers disabled
					break;
				case 1:
					// export ciphers excluded
					if (theCipher.isExportable())
						suiteList.remove(theCipher);
					break;
				case 2:
					// medium only, i.e. anything less than 128 bit is excluded
					if (theCipher.getKeyLength() < 16)
						suiteList.remove(theCipher);
					break;
				case 3:
					// high only, i.e. anything up to 128 bit is excluded
					if (theCipher.getKeyLength() <= 16)
						suiteList.remove(theCipher);
					break;
				case 4:
					// even-higher only, i.e. anything below 256 bit is excluded
					if (theCipher.getKeyLength() < 32)
						suiteList.remove(theCipher);
					break;
				default:
					throw new IllegalArgumentException("Unknown option " + this.disabledCiphers);
			}
			// The FIPS filter applies on top of any level, including 0.
			if (fipsMode) {
				if (! SSLSupport.fipsCipherSuites.contains(theCipher)) {
					// not in the FIPS list
					suiteList.remove(theCipher);
				}
			}
		} // end for... iterate cipher list
		suiteList.sort();
		context.setEnabledCipherSuiteList(suiteList);
	} // end restrictCipherSuites

	@Override
	public void setAllowedProtocols(final String[] protocolIdentifiers) {
		// protocol identifiers could be SSLv3, TLSv1, or multiple
		
		int minVer = 0;
		int maxVer = 0;
		
		// An empty array falls through to TLS 1.0 only.
		for (String protocol : protocolIdentifiers) {
			if ("TLSv1".equals(protocol)) {
				maxVer = SSLConstants.VERSION_TLS10;
			}
			else if ("SSLv3".equals(protocol)) {
				// since SSLv3 needs external config; if false, it just won't set
				if (SSLFactory.server_enableSSLv3) {
					minVer = SSLConstants.VERSION_SSL30;  
				}
				else {
					logger.info("ignoring SSLv3 dy default; enable through system property if really needed");
				}
			}
			else {
				logger.info("ignoring unsupported protocol value '" + protocol + "' (in Entrust)");
			}
		} // end for... iterate multi-valued protocol identifier arg
		
		// Worked cases: {"SSLv3", "TLSv1"} with SSLv3 enabled allows SSL 3.0 to TLS 1.0; {"SSLv3"}
		// enabled allows SSL 3.0 only; {"TLSv1"}, {} or {"SSLv3"} not enabled allow TLS 1.0 only.
		if (0 == maxVer) {
			if (0 == minVer) {
				// nothing configured, fall back to TLSv1
				maxVer = SSLConstants.VERSION_TLS10;
				minVer = SSLConstants.VERSION_TLS10;
			}
			else {
				maxVer = minVer; // coming from SSLv3
			}
		}
		if (0 == minVer) {
			if (0 == maxVer) {
				// as above
				maxVer = SSLConstants.VERSION_TLS10;
				minVer = SSLConstants.VERSION_TLS10;
			}
			else {
				minVer = maxVer;
			}
		}
		
		// Replaces the range set in configure; here SSL 3.0 is allowed only when it is both listed
		// and enabled.
		context.setAllowedProtocolVersions(minVer, maxVer);
	}
	
} // end class EntrustSSLServerFactory
