/*
 * Client-side SSLSocketFactory that also implements SSLClient. init must run first: it builds a
 * TLS SSLContext from an optional identity key manager and a CertificateVerifierTrustManager, and
 * it fixes the cipher suite list. Every createSocket overload delegates to the context's factory,
 * then restricts the new socket to the current cipherSuites and to the static clientProtocols.
 * HTTPS URL connections are routed back through this factory so their sockets get the same
 * settings. setDisabledCiphers replaces cipherSuites, which affects only sockets created
 * afterwards.
 */
package com.tibco.security.ssl.trust;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SSLFactory_jsse;
import com.tibco.security.ssl.internal.DebugStreams;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implementation of SSLClient based on the JSSE API. */

public class JsseClientSocketFactory extends SSLSocketFactory implements
		SSLClient {

	
	
	/**
	 * Computed once at class initialization from SSLFactory's static settings and shared by all
	 * instances, so changes to those settings made later have no effect here.
	 */
	public static final String clientProtocols[] = buildClientProtocols();
	private final Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");
	
	TrustManager trustManagers[];

	SSLContext sslContext;
	Identity identity;
	/**
	 * Null until init or setDisabledCiphers sets it; while it is null, the createSocket overloads
	 * leave the provider's cipher suites in place.
	 */
	String[] cipherSuites = null;

	SSLSocketFactory socketFactory;
	int cipherStrength;
	/**
	 * Stays -1 until setMaxSessionCachedLife has been called.
	 */
	int sessionTimeout=-1;
	
	/**
	 * Based on system properties, construct array of protocols to be enabled.
	 */
	private static String[] buildClientProtocols() {
		List<String> protocols = new ArrayList<String>();
		
		// An explicit list overrides all the per-version flags. It is split on comma, colon,
		// semicolon or space, and empty tokens are dropped, so "TLSv1.2, TLSv1.3" yields two
		// entries.
		if (SSLFactory.client_explicitProtocols!=null){
			LoggerFactory.getLogger("com.tibco.security.ssl").info("Using exernal explicit value for client SSL/TLS protocols; ignoring any other properties");
			for (String prot:SSLFactory.client_explicitProtocols.split("[,:; ]")){
				if ( prot.length()>0 ) protocols.add(prot);
			}
		} else {
			// Each enabled flag appends its version in a fixed order from oldest to newest; if no
			// flag is set, the array is empty.
			if (SSLFactory.client_enableSSLv3) {
				protocols.add("SSLv3");
			}
			if (SSLFactory.client_enableTLSv1) {
				protocols.add("TLSv1");
			}
			if (SSLFactory.client_enableTLSv11) {
				protocols.add("TLSv1.1");
			}
			if (SSLFactory.client_enableTLSv12) {
				protocols.add("TLSv1.2");
			}
			if (SSLFactory.client_enableTLSv13) {
				protocols.add("TLSv1.3");
			}
		}
		LoggerFactory.getLogger("com.tibco.security.ssl").debug(
				"Setting client's SSL/TLS protocols from system properties to "
						+ protocols + ".");
		return protocols.toArray(new String[protocols.size()]);
	}

	protected HttpURLConnection openHttpsConnection(URL url,
			HostNameVerifier verifier) throws IOException {
		HttpsURLConnection httpsConnection = (HttpsURLConnection) url
				.openConnection();
		// Passing this factory makes the connection's sockets receive the same cipher and protocol
		// restrictions as sockets created directly.
		httpsConnection.setSSLSocketFactory(this);
		// The adapter receives both the caller's HostNameVerifier and the connection it verifies
		// for.
		httpsConnection.setHostnameVerifier(new HostNameVerifierAdapter(verifier,httpsConnection));
		
	
		return httpsConnection;
	
	}

	public void init(Identity identity, CertificateVerifier verifier,
			int[] ciphers, PrintStream debugStream) throws AXSecurityException {
		// When the caller supplies no stream, a default debug stream is created so the trust
		// manager always has somewhere to log.
		if (debugStream == null){
			debugStream = DebugStreams.createDebugStream(SSLClient.class);
		}
		this.identity = identity;
		CertificateVerifierTrustManager trustManager = new CertificateVerifierTrustManager(
				verifier, debugStream);
		this.trustManagers = new TrustManager[] { trustManager };

		try {
			javax.net.ssl.KeyManager[] keyManagers = null;
			// A key manager is installed only when the identity has a signing key; otherwise null
			// is passed and this object supplies no client identity.
			if (identity != null && identity.getSigningKey() != null) {
				keyManagers = new javax.net.ssl.KeyManager[] { new IdentityKeyManager(
						identity) };
			}

			// The context is generic "TLS"; the versions actually offered are limited per socket
			// by applyProtocols.
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers, trustManagers, SecurityConfig
					.getInstance().getSecureRandom());
			// A null cipher array falls back to the suites without ciphers below 128 bits.
			if ( ciphers==null ) ciphers = SSLFactory_jsse.cipherSuitesWithoutBelow128Bit;
			this.cipherSuites = JSSEUtil.convertCiphers(ciphers);
			// Every createSocket overload delegates to this factory, so init must complete before
			// any socket is created.
			this.socketFactory = sslContext.getSocketFactory();
		} catch (Exception exc) {
			throw new AXSecurityException(exc);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// implementation of javax.net.SocketFactory
	// ----------------------------------------------------------------------------------------------

	// javax.net.SocketFactory

	@Override
	public Socket createSocket() throws IOException {
		// The socket is unconnected, so its cipher suites and protocols are set before the caller
		// connects it.
		SSLSocket s = (SSLSocket)socketFactory.createSocket();

		if (cipherSuites != null) {
			try {
				// JSSEUtil reports problems as AXSecurityException, which is rewrapped as
				// IOException to fit the SocketFactory signature; only the message is kept.
				JSSEUtil.setEnabledCipherSuites(s, cipherSuites);
			} catch (AXSecurityException e) {
				throw new IOException(e.toString());
			}
		}
		
		applyProtocols(s);
		
		return s;
	}
	
	/**
	 * Every socket receives the same static array.
	 */
	private static void applyProtocols(SSLSocket s){
		s.setEnabledProtocols(clientProtocols);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		SSLSocket s = (SSLSocket)socketFactory.createSocket(host, port);
		if (cipherSuites != null) {
			try {
				JSSEUtil.setEnabledCipherSuites(s, cipherSuites);
			} catch (AXSecurityException e) {
				throw new IOException(e.toString());
			}
		}
		applyProtocols(s);
		return s;
	}

	@Override
	public Socket createSocket(InetAddress addr, int port) throws IOException {
		SSLSocket socket = (SSLSocket)socketFactory.createSocket(addr, port);
		if (cipherSuites != null) {
			try {
				JSSEUtil.setEnabledCipherSuites(socket, cipherSuites);
			} catch (AXSecurityException e) {
				IOException ioe = new IOException(e.toString());
				// Unlike the neighbouring overloads, this one keeps the original exception as the
				// cause.
				ioe.initCause(e);
				throw ioe;
			}
		}
		applyProtocols(socket);
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {
		SSLSocket s = (SSLSocket)socketFactory.createSocket(host, port, localHost,
				localPort);
		if (cipherSuites != null) {
			// This overload calls JSSE directly; a suite the socket does not support causes an
			// IllegalArgumentException from setEnabledCipherSuites.
			s.setEnabledCipherSuites(cipherSuites);
		}
		applyProtocols(s);
		return s;
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		SSLSocket s = (SSLSocket)socketFactory.createSocket(address, port, localAddress,
				localPort);
		if (cipherSuites != null) {
			s.setEnabledCipherSuites(cipherSuites);
		}
		applyProtocols(s);
		return s;
	}

	// ----------------------------------------------------------------------------------------------
	// implementation of javax.net.ssl.SSLSocketFactory (extends
	// javax.net.SocketFactory)
	// ----------------------------------------------------------------------------------------------

	@Override
	public Socket createSocket(Socket socket) throws AXSecurityException,
			IOException {
		// Layers TLS over an already connected socket, using the host name of its remote address
		// and its port. With autoClose true, closing the SSL socket also closes the underlying
		// one.
		SSLSocket s = (SSLSocket)socketFactory.createSocket(socket,
				socket.getInetAddress().getHostName(), socket.getPort(), true);
		if (cipherSuites != null) {
			s.setEnabledCipherSuites(cipherSuites);
		}
		applyProtocols(s);
		return s;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port)
			throws AXSecurityException, IOException {
		SSLSocket s = (SSLSocket)socketFactory.createSocket(socket, host, port, true);
		if (cipherSuites != null) {
			s.setEnabledCipherSuites(cipherSuites);
		}
		applyProtocols(s);
		return s;
	}

	@Override
	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException {
		SSLSocket ss = (SSLSocket)socketFactory.createSocket(s, host, port, autoClose);
		if (cipherSuites != null) {
			ss.setEnabledCipherSuites(cipherSuites);
		}
		applyProtocols(ss);
		return ss;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		// Reports the provider's defaults, not the restricted cipherSuites that the sockets
		// actually receive.
		return socketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return socketFactory.getSupportedCipherSuites();
	}

	// ----------------------------------------------------------------------------------------------
	// implementation of SSLClient
	// ----------------------------------------------------------------------------------------------

	@Override
	public HttpURLConnection createURLConnection(String host,
			HostNameVerifier verifier) throws AXSecurityException, IOException {
		// A port of -1 makes the URL use the default https port.
		return createURLConnection(host, -1, "/", verifier);//$NON-NLS-1$
	}

	@Override
	public HttpURLConnection createURLConnection(InetAddress address,
			HostNameVerifier verifier) throws AXSecurityException, IOException {
		return createURLConnection(address.getHostAddress(), -1, "/", verifier);//$NON-NLS-1$
	}

	@Override
	public HttpURLConnection createURLConnection(String host, int port,
			HostNameVerifier verifier) throws AXSecurityException, IOException {
		return createURLConnection(host, port, "/", verifier);//$NON-NLS-1$
	}

	@Override
	public HttpURLConnection createURLConnection(InetAddress address, int port,
			HostNameVerifier verifier) throws AXSecurityException, IOException {
		return createURLConnection(address.getHostAddress(), port, "/",//$NON-NLS-1$
				verifier);
	}

	@Override
	public HttpURLConnection createURLConnection(String host, int port,
			String location, HostNameVerifier verifier)
			throws AXSecurityException, IOException {
		// The path is normalized to start with a slash: null becomes "/", and "index.html" becomes
		// "/index.html".
		if (location == null) {
			location = "/"; //$NON-NLS-1$
		} else if (location.charAt(0) != '/') {
			location = '/' + location;
		}
		URL url = new URL("https", host, port, location); //$NON-NLS-1$
		return openHttpsConnection(url, verifier);
	}

	@Override
	public void doHandshake(Socket s, boolean renegotiate)
			throws AXSecurityException, IOException {
		if (s instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) s;
			// Invalidating the session first means the next handshake cannot resume it and must
			// negotiate a fresh one.
			if (renegotiate) {
				sslSocket.getSession().invalidate();
			}
			sslSocket.startHandshake();
		} else {
			throw new AXSecurityException("socket must be a JSSE SSL socket!");//$NON-NLS-1$
		}
	}

	@Override
	public SSLInfo getSSLInfo(Socket s) throws AXSecurityException {
		return JSSEUtil.getSSLInfo(s);
	}

	@Override
	public void setAllowedProtocolVersions(int min, int max)
			throws AXSecurityException {
		// Protocol versions come only from clientProtocols, so this setter always throws.
		throw new UnsupportedOperationException(
				"Use method setEnabledProtocols of SSLSocket instead");
	}

	@Override
	public int[] getAllowedProtocolVersions() throws AXSecurityException {
		throw new AXSecurityException("not supported.");
	}

	@Override
	public void setMaxSessionCachedLife(int seconds) throws AXSecurityException{
		// Requires init to have created sslContext. The timeout is read back from the context, so
		// the stored value is whatever the context accepted.
		SSLSessionContext cliSessionContext = sslContext.getClientSessionContext();
		cliSessionContext.setSessionTimeout(seconds);
		sessionTimeout = cliSessionContext.getSessionTimeout();
	}

	@Override
	public int getMaxSessionCachedLife() {
		return sessionTimeout;
	}
	
	@Override
	public void setDisabledCiphers(int cipherStrength){
		// The level is stored before it is applied; the new suites reach only sockets created
		// afterwards.
		this.cipherStrength = cipherStrength;
		applyCipherRestriction();
	}

	@Override
	public int getDisabledCiphers() {
		return cipherStrength;
	}
	
	private void applyCipherRestriction(){
		try {
			// The debug check keeps fromOrdinal and the string building from running when debug
			// output is off.
			if (logger.isDebugEnabled()) logger.debug("Restricting ciphers to "+cipherStrength+", i.e. "+RestrictedCiphers.CipherStrength.fromOrdinal(cipherStrength));
			// Levels 0 to 4 select progressively stronger cipher lists, from all supported suites
			// (0) up to suites of at least 256 bits (4).
			switch (cipherStrength){
			case 0:
				this.cipherSuites =  JSSEUtil.convertCiphers(SSLFactory_jsse.supportedCipherSuites);
				break;
			case 1:
				this.cipherSuites = 
					JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithoutExportAndWeaker);
				break;
			case 2:
				this.cipherSuites =  
					JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithoutBelow128Bit);
				break;
			case 3:
				this.cipherSuites = 
					JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithout128BitAndBelow);
				break;
			case 4:
				this.cipherSuites =  
					JSSEUtil.convertCiphers(SSLFactory_jsse.cipherSuitesWithoutBelow256Bit);
				break;
			default:
				// Any level outside 0 to 4 is rejected with IllegalArgumentException.
				throw new IllegalArgumentException("Unknown "+cipherStrength);
			}
		} catch (AXSecurityException e){
			//Should never happen, this is internal logic ...
			logger.error("while restricting ciphers: ",e);
			// A conversion failure is rethrown unchecked with the original exception as cause,
			// because the interface method declares no checked exception.
			throw new IllegalArgumentException("internal error: ",e);
		}
	}


}
