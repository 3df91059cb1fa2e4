/*
 * A server socket factory over a JSSE TLS context. initialize builds the context from a keystore
 * identity and a CertificateVerifier and must run before any socket is created. Each created
 * server socket receives fresh SSLParameters from the current needClientAuth, protocols and
 * cipherSuites fields. Protocol defaults are computed once, at class load, from SSLFactory's
 * static settings. setDisabledCiphers and setAllowedProtocols replace those fields later, which
 * affects only sockets configured afterwards.
 */
package com.tibco.security.ssl.fips;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.certs.KeyStoreIdentity;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SSLFactory_bcfips;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.internal.DebugStreams;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLServerImpl extends SSLServerSocketFactory implements SSLServer {
   /**
    * Listen queue length used by the single-argument createServerSocket.
    */
   static final int backlog = 50;

   TrustManager [] trustManagers;
   SSLContext sslContext;

   SSLServerSocketFactory socketFactory;
   String[] cipherSuites;
   boolean needClientAuth;
   int disabledCiphers;
   /**
    * Evaluated once when the class loads, so later changes to SSLFactory settings do not affect
    * it. It is also the upper bound that setAllowedProtocols filters against.
    */
   public static final String[] defaultProtocols = buildDefaultProtocols();
   String [] protocols = defaultProtocols;
   private final Logger logger = LoggerFactory.getLogger(SSLServer.class);
   /**
    * An explicit protocol list overrides every per-protocol flag; otherwise, each enabled flag
    * adds its protocol in fixed order, from oldest to newest.
    */
   private static String [] buildDefaultProtocols() {
      ArrayList <String> enabledProtocols = new ArrayList<>();
      
      if( SSLFactory.server_explicitProtocols != null ) {
         LoggerFactory.getLogger("com.tibco.security.ssl").info("Using exernal explicit value for server SSL/TLS protocols; ignoring any other properties");
         // Consecutive separators produce empty tokens, which are skipped. Example: "TLSv1.2,
         // TLSv1.3" splits to [TLSv1.2, "", TLSv1.3] and keeps [TLSv1.2, TLSv1.3].
         for(String protocol : SSLFactory.server_explicitProtocols.split("[,:; ]")) {
            if(0<protocol.length()) {
               enabledProtocols.add(protocol);
            }
         }
      }
      else {
         if(SSLFactory.server_enableSSLv3) {
            enabledProtocols.add("SSLv3");
         }
         if(SSLFactory.server_enableTLSv1) {
            enabledProtocols.add("TLSv1");
         }
         if(SSLFactory.server_enableTLSv11) {
            enabledProtocols.add("TLSv1.1");
         }
         if(SSLFactory.server_enableTLSv12) {
            enabledProtocols.add("TLSv1.2");
         }
         if(SSLFactory.server_enableTLSv13) {
            enabledProtocols.add("TLSv1.3");
         }
      }
   
      LoggerFactory.getLogger("com.tibco.security.ssl").debug("Setting server's SSL/TLS protocols from system properties to "+enabledProtocols+".");
      return enabledProtocols.toArray(new String [enabledProtocols.size()]);
   }
   
   public void initialize(Identity identity, CertificateVerifier certVerifier,
         boolean needClientAuth, int[] allowedCipherIds, PrintStream sslDebugStream)
         throws AXSecurityException {
      if (sslDebugStream == null) {
         DebugStreams.createDebugStream(SSLServer.class);
      }

      // Without an explicit list, suites weaker than 128 bits are excluded by default.
      if(allowedCipherIds == null) {
         allowedCipherIds = SSLFactory_bcfips.cipherSuitesWithoutBelow128Bit;
      }
      cipherSuites = JSSEUtil.convertCiphers(allowedCipherIds);
      this.needClientAuth = needClientAuth;

      try {
         this.sslContext = SSLContext.getInstance("TLS");
         KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         // The cast requires a KeyStoreIdentity. Any other Identity fails here, and the failure is
         // rethrown as AXSecurityException below.
         keyManagerFactory.init(((KeyStoreIdentity) identity).getKeyStore(), identity.getPassword());
         KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

         TrustManager[] trustManagers = TrustManagerBuilder.buildTrustManagers(certVerifier);

         this.sslContext.init(keyManagers, trustManagers, SecurityConfig.getInstance().getSecureRandom());

         // socketFactory stays null until this point, so calling a createServerSocket method
         // before initialize fails with NullPointerException.
         socketFactory = this.sslContext.getServerSocketFactory();

      } catch (Exception e) {
         throw new AXSecurityException(e);
      }
   }

   @Override
   public ServerSocket createServerSocket(int port) throws IOException {
      SSLServerSocket serverSocket = (SSLServerSocket) socketFactory.createServerSocket(port, backlog);
      configureSocket(serverSocket);
      return serverSocket;
   }

   @Override
   public ServerSocket createServerSocket(int port, int backlog) throws IOException {
      SSLServerSocket serverSocket = (SSLServerSocket) socketFactory.createServerSocket(port, backlog);
      configureSocket(serverSocket);
      return serverSocket;
   }

   @Override
   public ServerSocket createServerSocket(int port, int backlog,
         InetAddress ifAddress) throws IOException {
      SSLServerSocket serverSocket = (SSLServerSocket) socketFactory.createServerSocket(port, backlog, ifAddress);
      configureSocket(serverSocket);
      return serverSocket;
   }

   /**
    * The fields are read at call time, so a socket keeps the settings that were current when it
    * was created.
    */
   public void configureSocket(SSLServerSocket serverSocket) {
      //Configure Socket
      SSLParameters sp = new SSLParameters();
      sp.setNeedClientAuth(needClientAuth);
      sp.setProtocols(protocols);
      // If cipherSuites is null, the parameters carry no suite list, and setSSLParameters keeps
      // the socket's existing suites.
      if (cipherSuites != null) {
         sp.setCipherSuites(cipherSuites);
      }
      serverSocket.setSSLParameters(sp);
   }

   @Override
   public Socket accept(ServerSocket serverSocket) throws AXSecurityException,
         IOException {
      // The JSSE handshake is not forced here; it happens on first I/O, which is why postAccept
      // has nothing to do.
      return serverSocket.accept();
   }

   @Override
   public void postAccept(Socket socket) throws AXSecurityException,
         IOException {
      // nothing to do after accept
   }

   @Override
   public String[] getDefaultCipherSuites() {
      // Returns the internal array itself, which is null before initialize.
      return cipherSuites;
   }

   @Override
   public String[] getSupportedCipherSuites() {
      return socketFactory.getSupportedCipherSuites();
   }

   @Override
   public SSLInfo getSSLInfo(Socket sslSocket) throws AXSecurityException {
      return JSSEUtil.getSSLInfo(sslSocket);
   }

   @Override
   public void setDisabledCiphers(int strongestAllowed) {
      // The value is stored before validation, so an unknown level stays recorded. Example: 5
      // reaches the default branch and throws IllegalArgumentException, yet getDisabledCiphers
      // then returns 5.
      disabledCiphers = strongestAllowed;
      try {
         applyCipherRestriction();
      }
      catch (AXSecurityException e) {
         logger.error(e.toString(), e);
         // The checked exception is converted because the interface method declares none.
         throw new IllegalArgumentException("internal error: "+e);
      }
   }
   
   @Override
   public int getDisabledCiphers() {
      return disabledCiphers;
   }

   private void applyCipherRestriction() throws AXSecurityException {
      if(logger.isDebugEnabled()) {
         logger.debug("Restricting ciphers to "+disabledCiphers+", i.e. "+RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers));
      }
      // Levels 0 to 4 select progressively stricter suite lists. This replaces the list derived
      // from allowedCipherIds in initialize.
      switch(disabledCiphers) {
      case 0:
         cipherSuites = JSSEUtil.convertCiphers(SSLFactory_bcfips.supportedCipherSuites);
         break;
      case 1:
         cipherSuites = JSSEUtil.convertCiphers(SSLFactory_bcfips.cipherSuitesWithoutExportAndWeaker);
         break;
      case 2:
         cipherSuites = JSSEUtil.convertCiphers(SSLFactory_bcfips.cipherSuitesWithoutBelow128Bit);
         break;
      case 3:
         cipherSuites = JSSEUtil.convertCiphers(SSLFactory_bcfips.cipherSuitesWithout128BitAndBelow);
         break;
      case 4:
         cipherSuites = JSSEUtil.convertCiphers(SSLFactory_bcfips.cipherSuitesWithoutBelow256Bit);
         break;
      default:
         throw new IllegalArgumentException("Unknown "+disabledCiphers);
      }
   }

   @Override
   public void setAllowedProtocols(String [] requested) {
      // A null array fails here with NullPointerException.
      ArrayList <String> allowed = new ArrayList <String> (requested.length);
      List <String> supported = Arrays.asList(defaultProtocols);

      for(String protocol : requested) {
         // Entries are checked against defaultProtocols, not the current protocols, so a later
         // call can widen an earlier restriction again. Example: defaults [TLSv1.2, TLSv1.3] and a
         // request of [TLSv1.1, TLSv1.3] give [TLSv1.3].
         if( supported.contains(protocol) ) {
            allowed.add(protocol);
         }
         else {
            logger.debug("Ignoring unsupported cipher '"+protocol+"'");
         }
      }
      
      // If nothing requested is supported, the previous protocol list stays in effect.
      if( !allowed.isEmpty() ) {
         LoggerFactory.getLogger("com.tibco.security.ssl").debug("Setting SSL/TLS protocols (from API) to "+allowed+".");
         protocols = allowed.toArray(new String [allowed.size()]);
      }
   }
}
