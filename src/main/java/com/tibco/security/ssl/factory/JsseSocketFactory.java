/*
 * A client SSL socket factory built on JSSE, the standard Java TLS API. `init` builds a TLS
 * `SSLContext` from an optional identity and a certificate verifier, and keeps that context's
 * socket factory as `delegate`. Each `createSocket` overload creates its socket through
 * `delegate`, then passes it to `configureSocket`, which applies the stored cipher list and the
 * client protocol list. The HTTPS helpers build a URL and open a connection that uses this factory
 * and an adapter around the caller's host name verifier. `init` must run before any other method,
 * since `sslContext` and `delegate` are set only there.
 */
package com.tibco.security.ssl.factory;

import com.ibm.net.ssl.www2.protocol.https.Handler;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SSLFactory_ibm;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLConstants;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.internal.DebugStreams;
import com.tibco.security.ssl.trust.CertificateVerifierTrustManager;
import com.tibco.security.ssl.trust.HostNameVerifierAdapter;
import com.tibco.security.ssl.trust.IdentityKeyManager;
import com.tibco.security.ssl.trust.JsseClientSocketFactory;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsseSocketFactory extends SSLSocketFactory implements SSLClient {
	
	/**
	 * Debug output for cipher restriction is logged under the shared "com.tibco.security.ssl"
	 * category rather than this class name.
	 */
	private final Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");
	
    TrustManager[] trustManagers;
    SSLContext sslContext;
    Identity identity;
    /**
     * JSSE cipher suite names. They are set by `init` and replaced by `setDisabledCiphers`; a null
     * value leaves the socket's default suites in place.
     */
    String[] enabledCipherSuites = null;
	SSLSocketFactory delegate;
    /**
     * Cipher restriction code, 0 to 4, whose meaning is decided by `applyCipherRestrictions`; it
     * stays 0 unless `setDisabledCiphers` is called.
     */
    int disabledCiphers;
    /**
     * Stays -1 until `setMaxSessionCachedLife` stores the timeout that the session context
     * actually accepted.
     */
    private int maxSessionCachedLife = -1;

    
    protected HttpURLConnection openConnection(URL url, HostNameVerifier hostnameVerifier) throws IOException {
    	// The cast needs an https URL; `createURLConnection` ensures this by always building the
    	// URL with the "https" scheme.
    	HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
    	// Connections opened this way get their sockets from this factory, so they use its ciphers
    	// and protocols.
    	urlConn.setSSLSocketFactory(this);
    	urlConn.setHostnameVerifier(new HostNameVerifierAdapter(hostnameVerifier,urlConn));
		return urlConn;
    }
    
	/**
	 * Sets up the context and the delegate. A null `enabledCipherSuites` means every supported
	 * suite is enabled, and any failure is rethrown as an `AXSecurityException`.
	 */
	public void init(Identity ident, 
			CertificateVerifier certVerifier, 
			int[] enabledCipherSuites, 
			PrintStream out) 
  		throws AXSecurityException {

		if (null == out)
			out = DebugStreams.createDebugStream(SSLClient.class);

		this.identity = ident;
		// Peer certificates are checked only by the caller's verifier, through this single trust
		// manager.
		this.trustManagers = new TrustManager[] { new CertificateVerifierTrustManager(certVerifier, out) };
		try
		{
			// When no identity is given, null key managers are passed, so JSSE uses its default
			// key material and this factory offers no client certificate of its own.
			IdentityKeyManager[] keyManagers = null;
			if (null != ident)
				keyManagers = new IdentityKeyManager[]{ new IdentityKeyManager(ident) };
			
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers, trustManagers, SecurityConfig.getInstance().getSecureRandom());	
			
			if (null == enabledCipherSuites)
				enabledCipherSuites = SSLFactory_ibm.supportedCipherSuites;
			
			// Converts the numeric suite codes into the JSSE names that `configureSocket` applies
			// to each socket.
			this.enabledCipherSuites = JSSEUtil.convertCiphers(enabledCipherSuites);
			
			this.delegate = sslContext.getSocketFactory();
		}
		catch (Exception e)
		{
			throw new AXSecurityException(e);
		}
	}
	
	
	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
		configureSocket(socket);
		return socket;
	}
	
	/**
	 * Every created socket passes through here, so the cipher list and protocol list apply the
	 * same way whichever overload was used.
	 */
	private void configureSocket(SSLSocket socket) {
		if (this.enabledCipherSuites != null) socket.setEnabledCipherSuites(this.enabledCipherSuites);
		socket.setEnabledProtocols(JsseClientSocketFactory.clientProtocols);
	}
	
	@Override
	public Socket createSocket() throws IOException {
		SSLSocket socket = (SSLSocket) delegate.createSocket();
		configureSocket(socket);
		return socket;
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		SSLSocket socket = (SSLSocket) delegate.createSocket(address, port);
		configureSocket(socket);
		return socket;
	}
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		SSLSocket socket = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
		configureSocket(socket);
		return socket;
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		SSLSocket socket = (SSLSocket) delegate.createSocket(address, port, localAddress, localPort);
		configureSocket(socket);
		return socket;
	}

	/**
	 * @see com.tibco.security.ssl.SSLClient#createSocket(java.net.Socket)
	 */
	@Override
	public Socket createSocket(Socket socket) throws AXSecurityException, IOException {
		// The TLS layer uses the socket's resolved host name and remote port, and `autoClose` is
		// true, so closing the SSL socket also closes the socket it wraps.
		SSLSocket ss = (SSLSocket) delegate.createSocket(socket, socket.getInetAddress().getHostName(), socket.getPort(), true);
		configureSocket(ss);
		return ss;
	}
	
	/**
	 * @see com.tibco.security.ssl.SSLClient#createSocket(java.net.Socket, String, int)
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port)
			throws AXSecurityException, IOException {		
		SSLSocket ss = (SSLSocket) delegate.createSocket(socket, host, port, true);
		configureSocket(ss);
		return ss;
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, String, int, boolean)
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket ss = (SSLSocket) delegate.createSocket(socket, host, port, autoClose);
		configureSocket(ss);
		return ss;
	}
	
	/**
	 * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
	 */
	@Override
	public String[] getDefaultCipherSuites()
	{
		return delegate.getDefaultCipherSuites();
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
	 */
	@Override
	public String[] getSupportedCipherSuites()
	{
		return delegate.getSupportedCipherSuites();
	}
	
	
	@Override
	public HttpURLConnection createURLConnection(String hostname, HostNameVerifier hostnameVerifier) throws AXSecurityException, IOException {
		// A port of -1 makes `URL` use the default https port.
		return createURLConnection(hostname, -1, "/", hostnameVerifier);
	}
	
	@Override
	public HttpURLConnection createURLConnection(InetAddress address, HostNameVerifier hostnameVerifier) throws AXSecurityException, IOException {			
		return createURLConnection(address.getHostAddress(), -1, "/", hostnameVerifier);
	}
	
	@Override
	public HttpURLConnection createURLConnection(String hostname, int port, HostNameVerifier hostnameVerifier) throws AXSecurityException, IOException {
		return createURLConnection(hostname, port, "/", hostnameVerifier);
	}

	@Override
	public HttpURLConnection createURLConnection(InetAddress address, int port, HostNameVerifier hostnameVerifier) throws AXSecurityException, IOException {
		return createURLConnection(address.getHostAddress(), port, "/", hostnameVerifier);
	}
	
	@Override
	public HttpURLConnection createURLConnection(String hostname, int port, String path, HostNameVerifier hostnameVerifier) 
		throws AXSecurityException, IOException {

		// Normalises the path to begin with '/', for example null or "" becomes "/" and
		// "index.html" becomes "/index.html".
		if (null == path || path.isEmpty()) {
			path = "/";
		} else if (path.charAt(0) != '/') {
			path = '/' + path;
		}

		// The handler is given explicitly, so the https handler that `URL` would pick for this
		// scheme is not used.
		final URL url = new URL("https", hostname, port, path, new Handler());
		return openConnection(url, hostnameVerifier);
	}
	
	@Override
	public void doHandshake(Socket socket, boolean forceRenegotiation) throws AXSecurityException, IOException {		
		if (!(socket instanceof SSLSocket))
			throw new AXSecurityException("socket must be a JSSE SSL socket!");
			
		final SSLSocket s = (SSLSocket)socket;
		// Invalidating the session stops it from being resumed, so `startHandshake` performs a
		// full handshake.
		if (forceRenegotiation)
			s.getSession().invalidate();
		
		s.startHandshake();
	}

	@Override
	public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException
	{
		return JSSEUtil.getSSLInfo(socket);
	}

	@Override
	public void setAllowedProtocolVersions(int min, int max) throws AXSecurityException 
	{
		// Protocol limits are set per socket instead; `configureSocket` already sets them from the
		// client protocol list.
		throw new UnsupportedOperationException("Use method setEnabledProtocols of SSLSocket instead");		
	}

	@Override
	public int[] getAllowedProtocolVersions() throws AXSecurityException
	{
		// This is the protocol name passed to `SSLContext.getInstance`; `init` passes "TLS", so
		// the minimum returned is TLS 1.0.
		final String protocol = sslContext.getProtocol();
		
		// Wire version codes: 0x0300 = SSLv3, 0x0301 = TLS 1.0, 0x0302 = TLS 1.1, 0x0303 = TLS 1.2
		final int min;
		if ("SSL".equals(protocol))
			min = SSLConstants.VERSION_SSL30;
		else if ("TLS".equals(protocol))
			min = SSLConstants.VERSION_TLS10;
		else if ("TLSv1".equals(protocol))
			min = SSLConstants.VERSION_TLS10;
		else if ("TLSv11".equals(protocol))
			min = SSLConstants.VERSION_TLS11;
		else if ("TLSv12".equals(protocol))
			min = SSLConstants.VERSION_TLS12;
		else
			throw new AXSecurityException("unknown protocol version " + protocol);
		
		// The maximum is fixed at TLS 1.2 whatever the minimum is.
		return new int[] { min, SSLConstants.VERSION_TLS12};
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.ssl.SSLClient#setMaxSessionCachedLife(int)
	 */
	@Override
	public void setMaxSessionCachedLife(int timeout)
	{
		final SSLSessionContext sslSessionContext = sslContext.getClientSessionContext();
		// JSSE treats 0 as no limit and rejects negative values with `IllegalArgumentException`.
		sslSessionContext.setSessionTimeout(timeout);
		// The value is read back from the context, so the getter reports what the context holds.
		this.maxSessionCachedLife = sslSessionContext.getSessionTimeout();
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.ssl.SSLClient#getMaxSessionCachedLife()
	 */
	@Override
	public int getMaxSessionCachedLife()
	{
		return this.maxSessionCachedLife;
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.security.ssl.SSLClient#setDisabledCiphers(int)
	 */
	@Override
	public void setDisabledCiphers(int option)
	{
		// The option is stored before it is checked, so after an unknown value is rejected,
		// `getDisabledCiphers` still returns that value.
		disabledCiphers = option;
		applyCipherRestrictions();
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.ssl.SSLClient#getDisabledCiphers()
	 */
	@Override
	public int getDisabledCiphers()
	{		
		return disabledCiphers;
	}	

	private void applyCipherRestrictions()
	{
		if (logger.isDebugEnabled()) logger.debug("Restricting ciphers to " + disabledCiphers + ", i.e. " + RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers));

		try
		{
			// Each code selects a list, from all supported suites (0) to no suites below 256 bits
			// (4). The list replaces the one set by `init` and affects only sockets created
			// afterwards.
			switch (disabledCiphers)
			{
				case 0:  /* No ciphers disabled, everything is enabled */
					this.enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.supportedCipherSuites);
					break;
				case 1:
					this.enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutExportAndWeaker);
					break;
				case 2:
					this.enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutBelow128Bit);
					break;
				case 3:
					this.enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithout128BitAndBelow);
					break;
				case 4:
					this.enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutBelow256Bit);
					break;
				default:
					throw new IllegalArgumentException("Unknown option " + disabledCiphers);
			}
		}
		catch (AXSecurityException se)
		{
			// The setter's signature cannot throw the checked exception, so a conversion failure
			// is reported as an unchecked one.
			throw new IllegalArgumentException(se);
		}
	}
}
