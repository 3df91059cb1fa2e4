/*
 * Server-side SSLServerSocketFactory that also implements SSLServer. init must run first: it
 * builds an SSLContext whose key manager always comes from the identity and whose trust manager
 * wraps the verifier, and it fixes the enabled cipher suites and whether client authentication is
 * required. Each createServerSocket overload applies those cipher suites, the client-auth flag and
 * the current enabledProtocols to the new server socket. enabledProtocols starts as the statically
 * built defaultProtocols; setAllowedProtocols can narrow it to a subset, and setDisabledCiphers
 * can replace the cipher list. Both changes affect only sockets created afterwards.
 */
package com.tibco.security.ssl.trust;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SSLFactory_jsse;
import com.tibco.security.ssl.internal.DebugStreams;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implementation of SSLServer based on the JSSE API. */
public class JsseServerSocketFactory extends SSLServerSocketFactory implements
		SSLServer {

	// maximum number of incoming connections waiting to be accepted
	// (passed to ServerSocketFactory.createServerSocket(port, backlog))
	static final int DEFAULT_BACKLOG = 50;

	/**
	 * Built once at class initialization. It also serves as the list of permitted values that
	 * setAllowedProtocols filters against.
	 */
	public static final String[] defaultProtocols = buildServerProtocols();
	private final Logger logger = LoggerFactory.getLogger(SSLServer.class);

	TrustManager trustManagers[];

	SSLContext sslContext;
	Identity identity;
	SSLServerSocketFactory serverSocketFactory;
	/**
	 * Returned by getDefaultCipherSuites as well as applied to each server socket.
	 */
	String[] enabledCipherSuites;
	boolean needClientAuth;
	int cipherStrength;
	/**
	 * Starts out sharing the defaultProtocols array and is replaced, not modified, by
	 * setAllowedProtocols.
	 */
	String[] enabledProtocols = defaultProtocols;

	private static String[] buildServerProtocols() {
		List<String> protocols = new ArrayList<String>();
		
		// Same splitting rule as on the client: separators are comma, colon, semicolon or space,
		// and empty tokens are skipped.
		if (SSLFactory.server_explicitProtocols!=null){
			LoggerFactory.getLogger("com.tibco.security.ssl").info("Using exernal explicit value for server SSL/TLS protocols; ignoring any other properties");
			for (String prot:SSLFactory.server_explicitProtocols.split("[,:; ]")){
				if ( prot.length()>0 ) protocols.add(prot);
			}
		} else {
			
			// SSLv2Hello is JSSE's name for accepting an SSLv2-format ClientHello; it is added
			// first, before the real protocol versions.
			if (SSLFactory.server_enableSSLv2Hello) {
				protocols.add("SSLv2Hello");
			}
			if (SSLFactory.server_enableSSLv3) {
				protocols.add("SSLv3");
			}
			if (SSLFactory.server_enableTLSv1) {
				protocols.add("TLSv1");
			}
			if (SSLFactory.server_enableTLSv11) {
				protocols.add("TLSv1.1");
			}
			if (SSLFactory.server_enableTLSv12) {
				protocols.add("TLSv1.2");
			}
			if (SSLFactory.server_enableTLSv13) {
				protocols.add("TLSv1.3");
			}
		}
		LoggerFactory.getLogger("com.tibco.security.ssl").debug(
				"Setting server's SSL/TLS protocols from system properties to "
						+ protocols + ".");
		return protocols.toArray(new String[protocols.size()]);
	}

	public void init(Identity identity, CertificateVerifier verifier,
			boolean needClientAuth, int[] ciphers, PrintStream debugStream)
			throws AXSecurityException {
		if ( debugStream==null ){
			debugStream = DebugStreams.createDebugStream(SSLServer.class);
		}
		CertificateVerifierTrustManager trustManager = new CertificateVerifierTrustManager(
				verifier, debugStream);
		this.trustManagers = new TrustManager[] { trustManager };
		this.identity = identity;
		// A null cipher array falls back to the suites without ciphers below 128 bits, the same
		// default the client uses.
		if ( ciphers==null ) ciphers = SSLFactory_jsse.cipherSuitesWithoutBelow128Bit;
		this.enabledCipherSuites = JSSEUtil.convertCiphers(ciphers);
		this.needClientAuth = needClientAuth;
		try {
			// Whatever the context name, each socket's protocols are set explicitly from
			// enabledProtocols.
			sslContext = SSLContext.getInstance("TLSv1");
			// Unlike the client, a key manager is always installed here, built from the identity
			// as given.
			javax.net.ssl.KeyManager kms[] = { new IdentityKeyManager(identity) };
			sslContext.init(kms, trustManagers, SecurityConfig.getInstance()
					.getSecureRandom());

			this.serverSocketFactory = sslContext.getServerSocketFactory();
		} catch (Exception exc) {
			throw new AXSecurityException(exc);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// implementation of javax.net.SocketFactory
	// ----------------------------------------------------------------------------------------------

	//the following are implemented by SSLServerSocketFactory

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		// Uses the default backlog of 50 pending connections.
		SSLServerSocket s = (SSLServerSocket)serverSocketFactory.createServerSocket(port,DEFAULT_BACKLOG);
		s.setEnabledCipherSuites(enabledCipherSuites);
		// When needClientAuth is true, a handshake with a client that presents no certificate
		// fails.
		s.setNeedClientAuth(needClientAuth);
		s.setEnabledProtocols(enabledProtocols);
		return s;
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog)
			throws IOException {
		SSLServerSocket s = (SSLServerSocket)serverSocketFactory.createServerSocket(port, backlog);
		// The cipher suites are set only when a list exists; otherwise the provider's defaults
		// remain.
		if ( enabledCipherSuites!=null)
			s.setEnabledCipherSuites(enabledCipherSuites);
		s.setNeedClientAuth(needClientAuth);
		s.setEnabledProtocols(enabledProtocols);
		return s;
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog,
			InetAddress bindAddress) throws IOException {
		SSLServerSocket s = (SSLServerSocket)serverSocketFactory.createServerSocket(
				port, backlog, bindAddress);
		if ( enabledCipherSuites!=null)
			s.setEnabledCipherSuites(enabledCipherSuites);
		s.setNeedClientAuth(needClientAuth);
		s.setEnabledProtocols(enabledProtocols);
		return s;
	}

	// ----------------------------------------------------------------------------------------------
	// implementation of SSLServer
	// ----------------------------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.security.ssl.SSLServer#accept(java.net.ServerSocket)
	 */
	@Override
	public Socket accept(ServerSocket s) throws AXSecurityException,
			IOException {
		// A plain accept. The TLS handshake starts on the first read or write, or on an explicit
		// startHandshake.
		return s.accept();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.security.ssl.SSLServer#postAccept(java.net.Socket)
	 */
	@Override
	public void postAccept(Socket s) throws AXSecurityException, IOException {
		// nothing to do here: the handshake is left to JSSE
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.security.ssl.SSLServer#getDefaultCipherSuites()
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		// Returns the configured list rather than the provider's defaults.
		return enabledCipherSuites;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.security.ssl.SSLServer#getSupportedCipherSuites()
	 */
	@Override
	public String[] getSupportedCipherSuites() {
		return serverSocketFactory.getSupportedCipherSuites();
	}

	@Override
	public SSLInfo getSSLInfo(Socket s) throws AXSecurityException {
		return JSSEUtil.getSSLInfo(s);
	}

	@Override
	public void setDisabledCiphers(int cipherStrength){
		this.cipherStrength = cipherStrength;
		try {
			// An AXSecurityException from cipher conversion becomes IllegalArgumentException; the
			// IllegalArgumentException for an unknown level passes through unchanged.
			applyCipherRestriction();
		} catch (AXSecurityException e){
			//Should never happen, this is internal logic ...
			logger.error(e.toString(), e);
			throw new IllegalArgumentException("internal error: "+e);
		}
	}

	@Override
	public int getDisabledCiphers() {
		return cipherStrength;
	}
	
	private void applyCipherRestriction() throws AXSecurityException{
		if (logger.isDebugEnabled()) logger.debug("Restricting ciphers to "+cipherStrength+", i.e. "+RestrictedCiphers.CipherStrength.fromOrdinal(cipherStrength));
		// Same mapping as the client: level 0 enables all supported suites and level 4 only suites
		// of at least 256 bits.
		switch (cipherStrength){
		case 0:
			this.enabledCipherSuites =  JSSEUtil.convertCiphers(SSLFactory_jsse.supportedCipherSuites);
			break;
		case 1:
			this.enabledCipherSuites = 
				JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithoutExportAndWeaker);
			break;
		case 2:
			this.enabledCipherSuites =  
				JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithoutBelow128Bit);
			break;
		case 3:
			this.enabledCipherSuites = 
				JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithout128BitAndBelow);
			break;
		case 4:
			this.enabledCipherSuites =  
				JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithoutBelow256Bit);
			break;
		default:
			throw new IllegalArgumentException("Unknown "+cipherStrength);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setAllowedProtocols(String protocols[]){
		// Keeps only the requested names that appear in defaultProtocols, in the caller's order;
		// protocols must not be null. With defaults [TLSv1.2, TLSv1.3] and a request of [TLSv1.3,
		// SSLv3], the result is [TLSv1.3].
		List<String> allowedProtocols= new ArrayList<String>(protocols.length);
		List<String> valid = Arrays.asList(JsseServerSocketFactory.defaultProtocols);
		for (String protocol:protocols){
			if (valid.contains(protocol)){
				allowedProtocols.add(protocol);
			} else {
				logger.debug("Ignoring unsupported cipher '" + protocol + "'");
			}
	        
		}
		
		// If nothing survives the filter, enabledProtocols keeps its previous value instead of
		// becoming empty.
		if ( !allowedProtocols.isEmpty() ){
			LoggerFactory.getLogger("com.tibco.security.ssl").debug(
					"Setting SSL/TLS protocols (from API) to "
							+ allowedProtocols + ".");
	        // Applies only to server sockets created after this call.
	        this.enabledProtocols = allowedProtocols.toArray(new String[allowedProtocols.size()]);
		}
	}


}
