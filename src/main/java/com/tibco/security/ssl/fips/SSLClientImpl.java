/*
 * Builds a TLS client context from a key-store identity and a certificate verifier, then serves as
 * the socket factory for both raw sockets and HTTPS connections. initialize must run first,
 * because it fills sslContext and socketFactory, which the createSocket overloads, the cipher
 * queries and the session-timeout setter all use. Each createSocket overload delegates to the
 * context's factory and then overwrites the socket's parameters with the class-wide protocol list,
 * the current cipherSuites and HTTPS endpoint identification. createURLConnection builds an https
 * URL and installs this object as that connection's socket factory, so HTTP traffic takes the same
 * path. setDisabledCiphers swaps the cipher list used by sockets created afterwards.
 */
package com.tibco.security.ssl.fips;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.certs.KeyStoreIdentity;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SSLFactory_bcfips;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.internal.DebugStreams;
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
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLClientImpl extends SSLSocketFactory implements SSLClient {
  /**
   * Computed once when the class loads, so later changes to the SSLFactory settings have no
   * effect; shared by every instance and also read by SSLEngineFactory for client-mode engines.
   */
  static final String[] protocols = readProtocols();
  
  String hostName = null;
  
  TrustManager[] trustManagers;
  
  SSLContext sslContext;

  /**
   * Cipher names handed to each new socket by applyParameters; set by initialize and replaced each
   * time setDisabledCiphers runs.
   */
  String[] cipherSuites = null;
  SSLSocketFactory socketFactory;
  /**
   * Ordinal 0 to 4 that applyCipherRestriction maps to a cipher list; stays 0 until
   * setDisabledCiphers is called, even though initialize picks the list that ordinal 2 maps to.
   */
  int disabledCiphers;
  
  int maxSessionCachedLife = -1; // -1 until set

  private final Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");
  
  /** The TLS versions are taken from {@link SSLFactory#client_explicitProtocols} when it is set.
   * Otherwise, they are controlled by the {@link SSLFactory#client_enableSSLv3} related settings.
   * 
   * @return the set of protocols this process should run based on related SSL/TLS system or java properties  
   */
  private static String[] readProtocols() {
    List<String> protocols = new ArrayList<>();
    
    Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");
    if (SSLFactory.client_explicitProtocols != null) {
      logger.info("Using exernal explicit value for client SSL/TLS protocols; ignoring any other properties");
      
      // Separators are comma, colon, semicolon and space; for example "TLSv1.2, TLSv1.3" splits
      // into "TLSv1.2", "" and "TLSv1.3", and the empty piece is dropped.
      for (String p: SSLFactory.client_explicitProtocols.split("[,:; ]")) {
        if (p.length() > 0) {
          protocols.add(p);
        }
      }         
    } else {
      // use the fine-grain configuration available  
      if (SSLFactory.client_enableSSLv3) {
        // The flags are checked from oldest to newest, so the array lists versions in ascending
        // order; with no flag set the result is an empty array.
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
    
    logger.debug("Setting client's SSL/TLS protocols from system properties to " + protocols + ".");
    
    return protocols.toArray(new String[protocols.size()]);
  }

  protected HttpURLConnection openConnection(URL url, HostNameVerifier hnv)
      throws IOException {
    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
    // Routes the connection's sockets through this class's createSocket, so they get the same
    // protocols, ciphers and endpoint identification as raw sockets.
    con.setSSLSocketFactory(this);

    con.setHostnameVerifier(new CertHostnameVerifier(hnv, con));

    return con;
  }

  /**
   * Must complete before any socket, connection or session-timeout call, since those read
   * sslContext or socketFactory, which stay null until this method succeeds.
   */
  public void initialize(Identity reqIdentity, CertificateVerifier certVer,
      int[] cipherSuites, PrintStream os) throws AXSecurityException {
    if (os == null) {
      DebugStreams.createDebugStream(SSLClient.class);
    }

    try {
      KeyManagerFactory kmf = KeyManagerFactory
          .getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The identity must be a KeyStoreIdentity, otherwise a ClassCastException is raised
      // and wrapped below. A null identity gives key managers with no client key.
      if (reqIdentity != null) {
        KeyStoreIdentity ksid = (KeyStoreIdentity) reqIdentity;
        kmf.init(ksid.getKeyStore(), reqIdentity.getPassword());
      } else {
        kmf.init(null, null);
      }
      KeyManager[] keyManagers = kmf.getKeyManagers();

      // Trust anchors come only from the verifier's trusted certificates; with a null verifier the
      // backing store is empty.
      trustManagers = TrustManagerBuilder.buildTrustManagers(certVer);
      
      sslContext = SSLContext.getInstance("TLS");
      
      sslContext.init(keyManagers, trustManagers, SecurityConfig.getInstance()
          .getSecureRandom());


      // A null array selects the same list that disabledCiphers ordinal 2 maps to, the suites of
      // at least 128 bits.
      if (cipherSuites == null) {
        cipherSuites = SSLFactory_bcfips.cipherSuitesWithoutBelow128Bit;
      }
      
      this.cipherSuites = JSSEUtil.convertCiphers(cipherSuites);
      
      this.socketFactory = sslContext.getSocketFactory();
      
    } catch (Exception e) {
      // Any failure, including a non-KeyStoreIdentity cast or a missing algorithm, surfaces as
      // AXSecurityException with the cause kept; fields assigned before the failure keep their new
      // values.
      throw new AXSecurityException(e);
    }
  }

  @Override
  public Socket createSocket() throws IOException {
    // Parameters are set while the socket is still unconnected, so the handshake that follows
    // connect uses them.
    SSLSocket sock = (SSLSocket) socketFactory.createSocket();
    applyParameters(sock);
    return sock;
  }

	/**
	 * A fresh SSLParameters replaces the socket's whole parameter set, and "HTTPS" endpoint
	 * identification makes JSSE check the server certificate against the host name during the
	 * handshake.
	 */
	private void applyParameters(SSLSocket sock) {
		SSLParameters params = new SSLParameters();
    params.setEndpointIdentificationAlgorithm("HTTPS");
    params.setProtocols(protocols);
    params.setCipherSuites(cipherSuites);
		sock.setSSLParameters(params);
	}

  @Override
  public Socket createSocket(String address, int port) throws IOException,
      UnknownHostException {
    SSLSocket sock = (SSLSocket) socketFactory.createSocket(address, port);
		applyParameters(sock);
		return sock;
  }

  @Override
  public Socket createSocket(InetAddress address, int port) throws IOException {
    SSLSocket sock = (SSLSocket) socketFactory.createSocket(address, port);
		applyParameters(sock);
		return sock;
  }

  @Override
  public Socket createSocket(String address, int port, InetAddress localAddress,
      int localPort) throws IOException, UnknownHostException {
    SSLSocket sock = (SSLSocket) socketFactory.createSocket(address, port, localAddress, localPort);
		applyParameters(sock);
		return sock;
  }

  @Override
  public Socket createSocket(InetAddress address, int port,
      InetAddress localAddress, int localPort) throws IOException {
    SSLSocket sock = (SSLSocket) socketFactory.createSocket(address, port, localAddress, localPort);
		applyParameters(sock);
		return sock;
  }

  @Override
  public Socket createSocket(Socket s) throws AXSecurityException, IOException  {
    // The host name comes from the connected socket's address, which may cost a reverse lookup;
    // autoClose true means closing the TLS socket also closes s.
    SSLSocket sock = (SSLSocket) socketFactory.createSocket(s, s.getInetAddress().getHostName(),
        s.getPort(), true);
		applyParameters(sock);
		return sock;
  }

  @Override
  public Socket createSocket(Socket s, String host, int port)
      throws AXSecurityException, IOException  {
    SSLSocket sock = (SSLSocket) socketFactory.createSocket(s, host, port, true);
		applyParameters(sock);
		return sock;
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
      throws IOException  {
    SSLSocket sock = (SSLSocket) socketFactory.createSocket(s, host, port, autoClose);
		applyParameters(sock);
		return sock;
  }

  @Override
  public String[] getDefaultCipherSuites() {
    // Reports the context's defaults, not the cipherSuites list that applyParameters actually sets
    // on sockets.
    return socketFactory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return socketFactory.getSupportedCipherSuites();
  }

  @Override
  public HttpURLConnection createURLConnection(String baseURL,
      HostNameVerifier hostNameVerifier) throws AXSecurityException, IOException {
    // Port -1 makes URL fall back to the https default port, 443.
    return createURLConnection(baseURL, -1, "/", hostNameVerifier);
  }

  @Override
  public HttpURLConnection createURLConnection(InetAddress baseURL,
      HostNameVerifier hostNameVerifier) throws AXSecurityException, IOException {
    return createURLConnection(baseURL.getHostAddress(), -1, "/",
        hostNameVerifier);
  }

  @Override
  public HttpURLConnection createURLConnection(String baseURL, int port,
      HostNameVerifier hostNameVerifier) throws AXSecurityException, IOException {
    return createURLConnection(baseURL, port, "/", hostNameVerifier);
  }

  @Override
  public HttpURLConnection createURLConnection(InetAddress baseURL, int port,
      HostNameVerifier hostNameVerifier) throws AXSecurityException, IOException {
    return createURLConnection(baseURL.getHostAddress(), port, "/",
        hostNameVerifier);

  }

  @Override
  public HttpURLConnection createURLConnection(String baseURL, int port,
      String resource, HostNameVerifier hostNameVerifier)
      throws AXSecurityException, IOException {
    // For example null becomes "/", "" becomes "/", and "index" becomes "/index", so the URL path
    // always starts with a slash.
    if (resource != null) {
      if (resource.isEmpty() || resource.charAt(0) != '/') {
        resource = '/' + resource;
      }
    } else {
      resource = "/";
    }
    URL url = new URL("https", baseURL, port, resource);

    return openConnection(url, hostNameVerifier);
  }

  @Override
  public void doHandshake(Socket ss, boolean invalidate)
      throws AXSecurityException, IOException {

    if (!(ss instanceof SSLSocket)) {
      throw new AXSecurityException("socket must be a JSSE SSL socket!");
    }

    SSLSocket sock = (SSLSocket) ss;

    // Invalidating keeps the current session from being resumed, so the following handshake
    // negotiates new keys; getSession itself runs the initial handshake if none has happened yet.
    if (invalidate) {
      sock.getSession().invalidate();
    }
    sock.startHandshake();
  }

  @Override
  public SSLInfo getSSLInfo(Socket ss) throws AXSecurityException {
    return JSSEUtil.getSSLInfo(ss);
  }

  @Override
  public void setAllowedProtocolVersions(int protocolVersionLow,
      int protocolVersionHigh) throws AXSecurityException {
    // Protocol versions are fixed by the static protocols list applied to every socket.
    throw new UnsupportedOperationException("Use method setEnabledProtocols of SSLSocket instead");
  }

  @Override
  public int[] getAllowedProtocolVersions() throws AXSecurityException {
    throw new AXSecurityException("not supported.");
  }

  
  @Override
  public void setMaxSessionCachedLife(int seconds) throws AXSecurityException {
    // Requires initialize to have run; per JSSE, 0 means no time limit and a negative value throws
    // IllegalArgumentException before the field changes.
    SSLSessionContext sessionContext = this.sslContext.getClientSessionContext();
    sessionContext.setSessionTimeout(seconds);
    
    // The value is read back from the context, so the getter reports what the context actually
    // holds.
    maxSessionCachedLife = sessionContext.getSessionTimeout(); 
  }

  @Override
  public int getMaxSessionCachedLife() {
    return this.maxSessionCachedLife;
  }

  @Override
  public void setDisabledCiphers(int disabledCiphers) {
    // The value is stored before the list changes; only sockets created afterwards see the new
    // suites.
    this.disabledCiphers = disabledCiphers; 
    applyCipherRestriction();
  }

  @Override
  public int getDisabledCiphers() {
    return disabledCiphers;
  }
  
  private void applyCipherRestriction() {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Restricting ciphers to " + disabledCiphers + ", i.e. " + 
                        RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers));
      }
      // For example setDisabledCiphers(3) leaves only suites stronger than 128 bits, and
      // setDisabledCiphers(0) allows every suite the provider supports.
      switch (disabledCiphers) {
        case 0: cipherSuites = JSSEUtil.convertCiphers(SSLFactory_bcfips.supportedCipherSuites); break;
        case 1: cipherSuites = JSSEUtil.convertCiphers(SSLFactory_bcfips.cipherSuitesWithoutExportAndWeaker); break;
        case 2: cipherSuites = JSSEUtil.convertCiphers(SSLFactory_bcfips.cipherSuitesWithoutBelow128Bit); break;
        case 3: cipherSuites = JSSEUtil.convertCiphers(SSLFactory_bcfips.cipherSuitesWithout128BitAndBelow); break;
        case 4: cipherSuites = JSSEUtil.convertCiphers(SSLFactory_bcfips.cipherSuitesWithoutBelow256Bit); break;
        default: throw new IllegalArgumentException("Unknown " + disabledCiphers);
      }
    } catch (AXSecurityException e) {
      logger.error("while restricting ciphers: ", e);
      // A conversion failure becomes an unchecked exception because setDisabledCiphers declares no
      // checked exceptions.
      throw new IllegalArgumentException("internal error: ", e);
    }
  }
  
}
