/*
 * Builds TLS server sockets through JSSE. The program calls init once with an identity, a
 * certificate verifier, a client-auth flag and cipher ids. init wraps the verifier as the only
 * trust manager and the identity as the only key manager, creates a "TLS" SSLContext, and keeps
 * that context's server socket factory as the delegate. Each createServerSocket overload asks the
 * delegate for a socket and then applies the current cipher suites, client-auth flag and
 * protocols. setDisabledCiphers and setAllowedProtocols change those fields, so they affect only
 * sockets created afterwards. Creating sockets before init fails because delegate is still null.
 */
package com.tibco.security.ssl.factory;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SSLFactory_ibm;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.internal.DebugStreams;
import com.tibco.security.ssl.trust.CertificateVerifierTrustManager;
import com.tibco.security.ssl.trust.IdentityKeyManager;
import com.tibco.security.ssl.trust.JsseServerSocketFactory;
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

/**
 * SSLServer backed by a JSSE TLS server socket factory.
 */
public class SSLServerFactory extends SSLServerSocketFactory implements SSLServer {
    /**
     * The logger is named after the SSLServer interface, not after this class.
     */
    private final Logger log = LoggerFactory.getLogger(SSLServer.class);

    /**
     * Backlog used by the one-argument createServerSocket overload.
     */
    static final int MAX_BACKLOG = 50;

    TrustManager[] trustManagers;
    SSLContext sslContext;
    Identity identity;
    SSLServerSocketFactory delegate;

    /**
     * Restriction level from 0 to 4, stored by setDisabledCiphers and read back by
     * getDisabledCiphers.
     */
    int disabledCiphers;
    /**
     * JSSE suite names. init fills this and applyCipherRestriction replaces it; every new socket
     * receives it, and getDefaultCipherSuites returns it.
     */
    String[] enabledCipherSuites;

    boolean needClientAuth;
    /**
     * Starts as the shared default array; setAllowedProtocols replaces it with a new array and
     * does not modify the defaults.
     */
    String[] enabledProtocols = JsseServerSocketFactory.defaultProtocols;

    public void init(Identity newIdentity, CertificateVerifier newCertificateVerifier, boolean newNeedClientAuth, int[] newCiphers,
                     PrintStream debugLog)
            throws AXSecurityException {
        // A null debug stream is replaced by a default stream, so the trust manager always gets a
        // stream.
        if (debugLog == null)
            debugLog = DebugStreams.createDebugStream(SSLServer.class);
        this.trustManagers = new TrustManager[] {
                new CertificateVerifierTrustManager(newCertificateVerifier, debugLog)
        };
        this.identity = newIdentity;
        // Without explicit ciphers, the suites are the same list that setDisabledCiphers(2)
        // selects.
        if (newCiphers == null)
            newCiphers = SSLFactory_ibm.cipherSuitesWithoutBelow128Bit;
        this.enabledCipherSuites = JSSEUtil.convertCiphers(newCiphers);
        this.needClientAuth = newNeedClientAuth;
        // Any failure in this block is logged and wrapped in AXSecurityException. The fields
        // assigned above the try block stay set even then.
        try {
            this.sslContext = SSLContext.getInstance("TLS");
            IdentityKeyManager[] keyManagers = {new IdentityKeyManager(identity)};
            sslContext.init(keyManagers, trustManagers, SecurityConfig.getInstance().getSecureRandom());
            this.delegate = sslContext.getServerSocketFactory();
        } catch (Exception e) {
            log.error(e.toString(), e);
            throw new AXSecurityException(e);
        }
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        SSLServerSocket answer = (SSLServerSocket) delegate.createServerSocket(port, MAX_BACKLOG);
        applySocketSettings(answer);
        return answer;
    }

    private void applySocketSettings(SSLServerSocket answer) {
        answer.setEnabledCipherSuites(enabledCipherSuites);
        answer.setNeedClientAuth(needClientAuth);
        answer.setEnabledProtocols(enabledProtocols);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        SSLServerSocket answer = (SSLServerSocket) delegate.createServerSocket(port, backlog);
        applySocketSettings(answer);
        return answer;
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        SSLServerSocket answer = (SSLServerSocket) delegate.createServerSocket(port, backlog, ifAddress);
        applySocketSettings(answer);
        return answer;
    }

    @Override
    public Socket accept(ServerSocket serverSocket) throws AXSecurityException, IOException {
        return serverSocket.accept();
    }

    @Override
    public void postAccept(Socket socket) throws AXSecurityException, IOException {
        return;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return enabledCipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException {
        return JSSEUtil.getSSLInfo(socket);
    }

    /**
     * Disable restricted ciphers.
     * @param disabledCiphers restriction level, 0 (none) to 4 (below 256 bit disabled)
     */
    @Override
    public void setDisabledCiphers(int disabledCiphers) {
        // The level is stored before it is validated. An unknown level throws
        // IllegalArgumentException from the switch, which this catch does not handle;
        // disabledCiphers then holds that level while enabledCipherSuites keeps its old value.
        this.disabledCiphers = disabledCiphers;
        try {
            applyCipherRestriction();
        } catch (AXSecurityException e) {
            log.error(e.toString(), e);
            throw new IllegalArgumentException("internal error", e);
        }
    }

    @Override
    public int getDisabledCiphers() {
        return disabledCiphers;
    }

    private void applyCipherRestriction() throws AXSecurityException {
        // The guard avoids the fromOrdinal lookup and the string building when debug logging is
        // off.
        if (log.isDebugEnabled())
            log.debug("Restricting ciphers to " + this.disabledCiphers + ", i.e. " + RestrictedCiphers.CipherStrength.fromOrdinal(this.disabledCiphers));
        // Each level picks a fixed list from SSLFactory_ibm; for example, level 3 selects
        // cipherSuitesWithout128BitAndBelow.
        switch (this.disabledCiphers) {
        case 0:
            enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.supportedCipherSuites);
            break;
        case 1:
            enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutExportAndWeaker);
            break;
        case 2:
            enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutBelow128Bit);
            break;
        case 3:
            enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithout128BitAndBelow);
            break;
        case 4:
            enabledCipherSuites = JSSEUtil.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutBelow256Bit);
            break;
        default:
            throw new IllegalArgumentException("Unknown " + this.disabledCiphers);
        }
    }

    @Override
    public void setAllowedProtocols(String[] protocols) {
        // Input order is kept and any duplicates stay. Names missing from the defaults are logged
        // and dropped: if only "Y" of {"X","Y"} is a default, the result is {"Y"}. A null array
        // throws NullPointerException here.
        ArrayList<String> allowedProtocols = new ArrayList<String>(protocols.length);
        List<String> defaultProtocols = Arrays.asList(JsseServerSocketFactory.defaultProtocols);
        for (String protocol : protocols) {
            if (defaultProtocols.contains(protocol)) {
                allowedProtocols.add(protocol);
            } else {
                log.info("Ignoring unsupported protocol '" + protocol + "'");
            }
        }
        // If no name survives the filter, the earlier protocols stay in force rather than becoming
        // an empty list.
        if (!allowedProtocols.isEmpty()) {
            Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");
            logger.debug("Setting SSL/TLS protocols (from API) to " + allowedProtocols + ".");
            enabledProtocols = allowedProtocols.toArray(new String[allowedProtocols.size()]);
        }
    }
}
