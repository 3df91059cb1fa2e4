/*
 * Builds one IAIK SSLClientContext and hands that same object to every client socket and HTTPS
 * connection it creates, so each connection uses the credentials, cipher suites, protocol range
 * and chain verifier held there. configure must run first because it creates the context; every
 * later setter changes that context in place. The socket and URL factory methods only wrap the
 * context. doHandshake finds the IAIK SSLSocket behind a given socket and renegotiates on it,
 * optionally after dropping the current session.
 */
package com.tibco.security.ssl.chain;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SSLFactory_entrust6;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLConstants;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.internal.DebugStreams;

import iaik.protocol.https.HttpsURLConnection;
import iaik.security.jsse.net.IAIKSSLSocketWrapper;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.DefaultSessionManager;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.SessionManager;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivateKey;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslClientSocketFactory extends SSLSocketFactory implements SSLClient {

    /**
     * Null until configure runs. setMaxSessionCachedLife checks for that state and throws; the
     * other members use it without a check.
     */
    SSLClientContext clientContext;
    Identity identity = null;
    /**
     * Stays -1 until setMaxSessionCachedLife succeeds against a DefaultSessionManager.
     */
    int maxSessionCachedLife = -1;
    private final Logger logger;
    /**
     * Restriction level 0 to 4 read by applyCipherRestrictions; 0 removes nothing.
     */
    private int disabledCiphers;

    public SslClientSocketFactory(){
        this.logger = LoggerFactory.getLogger("com.tibco.security.ssl");
        this.disabledCiphers = 0;
    }

    /**
     * The cast holds because every caller builds the URL with the IAIK https Handler, so
     * openConnection returns the IAIK connection type.
     */
    protected HttpURLConnection openHttpsConnection(final URL url) throws IOException {
        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
        https.setSSLContext(clientContext);
        return https;
    }

    /**
     * Each call replaces the context, so ciphers removed by setDisabledCiphers and any session
     * resume period set earlier do not carry over. maxSessionCachedLife still reports the old
     * value.
     */
    public void configure(Identity entityId, CertificateVerifier verifier, int[] ciphers, PrintStream out) throws AXSecurityException {
        this.identity = entityId;
        // A null stream is replaced, so the debug stream below is set whenever the factory returns
        // a stream.
        if ( out == null) {
            out = DebugStreams.createDebugStream(SSLClient.class);
        }
        clientContext = new SSLClientContext();
        // Credentials are added only for a non-null identity that has a key and a non-null SSL
        // signing identity, which is cast to PrivateKey.
        if (entityId != null && !isKeyless(entityId)) {
            Cert[] certs = entityId.getSigningCertChain();
            if (entityId.getSSLSigningIdentity() != null) {
                clientContext.addClientCredentials(CertUtils.convertCertificateList(certs), (PrivateKey) entityId.getSSLSigningIdentity());
            }
        }
        // A null array enables the full supported list; an empty array is passed through as it is.
        if ( ciphers == null ) {
            ciphers = SSLFactory_entrust6.supportedCipherSuites;
        }
        clientContext.setEnabledCipherSuites(SSLSupport.toCipherSuites(ciphers));
        // 768 = SSL v3, 769 = TLS v1, 771 = TLS v1.2
        clientContext.setAllowedProtocolVersions(SSLFactory.client_enableSSLv3 ? SSLConstants.VERSION_SSL30 : SSLConstants.VERSION_TLS10,
                SSLConstants.VERSION_TLS12);
        // Without a verifier the context keeps whatever chain verifier it was created with.
        if (verifier != null) {
            clientContext.setChainVerifier(new ChainVerifierAdapter(verifier, out, true));
        }
        if ( out != null ) {
            clientContext.setDebugStream(out);
        }
    }

    /**
     * Returns true only when the signing key is missing and the encryption key lookup throws. If
     * the signing key lookup throws but getEncryptionKey returns null without throwing, the result
     * is false.
     */
    protected boolean isKeyless(Identity ide) {
        boolean ret = false;
        PK key = null;
        try {
            key = ide.getSigningKey();
        } catch (AXSecurityException re) { /* ignore */ }
        if (key == null) {
            try {
                key = ide.getEncryptionKey();
            } catch (AXSecurityException ae) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Uses reflection because the wrapper's SSLContext constructor is not public. Any reflection
     * or construction failure is rethrown as IOException carrying the cause. The returned socket
     * is not yet connected.
     */
    @Override
    public Socket createSocket() throws IOException {
        try {
            Constructor<IAIKSSLSocketWrapper> constructor = IAIKSSLSocketWrapper.class.getDeclaredConstructor( SSLContext.class );
            constructor.setAccessible( true );
            return constructor.newInstance( clientContext );
        } catch ( Exception e ) {
            throw new IOException( e.toString(), e );
        }
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        return new SSLSocket(host, port, clientContext);
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return new SSLSocket(host, port, clientContext);
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
            throws IOException, UnknownHostException {
        return new SSLSocket(host, port, localHost, localPort, clientContext);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress clientAddress,
            final int clientPort) throws IOException {
        return new SSLSocket(address, port, clientAddress, clientPort, clientContext);
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        return new SSLSocket(s, clientContext, host, port);
    }

    /**
     * Layers SSL over an already connected plain socket without giving a host name.
     */
    @Override
    public Socket createSocket(final Socket s) throws AXSecurityException, IOException {
        return new SSLSocket(s, clientContext);
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port) throws AXSecurityException, IOException {
        return new SSLSocket(s, clientContext, host, port);
    }

    @Override
    public HttpURLConnection createURLConnection(final String host, final HostNameVerifier verifier) throws AXSecurityException,
            IOException {
        // The port is left out, so the URL uses the https scheme's default port.
        return openHttpsConnection(new URL(null, "https://" + host, new iaik.protocol.https.Handler()));
    }

    @Override
    public HttpURLConnection createURLConnection(final InetAddress address, final HostNameVerifier verifier)
            throws AXSecurityException, IOException {
        // getHostAddress yields the textual IP, so the URL never contains a host name.
        return openHttpsConnection(new URL(null, "https://" + address.getHostAddress(), new iaik.protocol.https.Handler()));
    }

    @Override
    public HttpURLConnection createURLConnection(final String host, final int port, final HostNameVerifier verifier)
            throws AXSecurityException, IOException {
        return openHttpsConnection(new URL(null, "https://" + host + ":" + port, new iaik.protocol.https.Handler()));
    }

    @Override
    public HttpURLConnection createURLConnection(final InetAddress address, final int port, final HostNameVerifier verifier)
            throws AXSecurityException, IOException {
        return openHttpsConnection(new URL(null, "https://" + address.getHostAddress() + ":" + port, new iaik.protocol.https.Handler()));
    }

    /**
     * Create an HTTPS URL connection object using the specified host interface.
     *
     * @param host host to which the URL connection is to be made.
     * @param port port to which the URL connection is to be made.
     * @param path path component to complete the URL
     * @param verifier host name verifier
     * @return HttpURLConnection the URL connection object.
     * @exception AXSecurityException if the security credentials are incorrect
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public HttpURLConnection createURLConnection(final String host, final int port, final String path, final HostNameVerifier verifier)
            throws AXSecurityException, IOException {
        return openHttpsConnection(new URL(null, "https://" + host + ":" + port + "/" + path, new iaik.protocol.https.Handler()));
    }

    @Override
    public void doHandshake(final Socket socket, final boolean doFullHandshake) throws AXSecurityException, IOException {
        SSLSocket iaikSSLSocket = null;

        // A wrapper socket, such as the one createSocket() returns, is searched for the IAIK
        // socket it holds.
        if ( !(socket instanceof SSLSocket )) {
            // The socket may wrap an iaik.security.ssl.SSLSocket in one of its
            // fields, so try to pull that object out
            Field[] fields = socket.getClass().getDeclaredFields();
            // Only fields declared on the socket's own class are searched, not inherited ones. The
            // first field whose type is exactly SSLSocket is used.
            for ( Field field : fields ) {
                if ( field.getType().equals( SSLSocket.class )) {
                    field.setAccessible( true );
                    try {
                        iaikSSLSocket = (SSLSocket) field.get( socket );
                    } catch (Exception e) {
                        throw new AXSecurityException(e.toString(), e);
                    }
                    break;
                }
            }
            // This is reached when no such field exists or the field held null.
            if ( iaikSSLSocket == null ) {
                throw new AXSecurityException( "socket must be an Entrust SSL socket!" );
            }
        } else {
            iaikSSLSocket = (SSLSocket) socket;
        }

        if (doFullHandshake) {
            // Invalidate the current session so the renegotiation performs a full handshake
            socket.getOutputStream();
            // With no current session there is nothing to invalidate, so renegotiation proceeds
            // directly.
            if (iaikSSLSocket.getSession() != null) {
                iaikSSLSocket.getSession().invalidate();
            }
        }

        // This runs in both cases. Without the invalidation above the peer may resume the existing
        // session instead of doing a full handshake.
        iaikSSLSocket.renegotiate();
    }

    @Override
    public SSLInfo getSSLInfo(final Socket socket) throws AXSecurityException {
        return SSLSupport.getSSLInfo(socket);
    }

    /**
     * Only the lower bound is adjusted; max is passed unchanged. For example (2, 771) becomes
     * (768, 771).
     */
    @Override
    public void setAllowedProtocolVersions(int min, final int max) throws AXSecurityException {
        // SSL v2 (2) is raised to SSL v3 (768)
        if (min == 2) {
            min = SSLConstants.VERSION_SSL30;
        }
        clientContext.setAllowedProtocolVersions(min, max);
    }

    @Override
    public int[] getAllowedProtocolVersions() throws AXSecurityException {
        return clientContext.getAllowedProtocolVersions();
    }

    @Override
    public void setMaxSessionCachedLife(final int lifeInSeconds) throws AXSecurityException {
        // The argument is checked before the context, so a negative value is reported even when
        // configure has not run.
        if ( lifeInSeconds < 0 ) {
            throw new AXSecurityException("Session life must be 0 or positive." );
        }
        if ( clientContext == null ) {
            throw new AXSecurityException("SSL Context has not yet been initialized.");
        }
        SessionManager sessionManager = clientContext.getSessionManager();
        // With any other session manager the call does nothing and getMaxSessionCachedLife keeps
        // its previous value. For example, 300 sets a 300-second resume period and records 300.
        if ( sessionManager instanceof DefaultSessionManager ) {
            DefaultSessionManager defaultSessionManager = (DefaultSessionManager)sessionManager;
            defaultSessionManager.setResumePeriod( lifeInSeconds );
            maxSessionCachedLife = lifeInSeconds;
        }
    }

    @Override
    public int getMaxSessionCachedLife() {
        return maxSessionCachedLife;
    }

    @Override
    public void setDisabledCiphers(int level) {
        // The level is stored before it is validated, so an unknown level is kept in the field
        // even though applyCipherRestrictions throws.
        this.disabledCiphers = level;
        applyCipherRestrictions();
    }

    @Override
    public int getDisabledCiphers() {
        return disabledCiphers;
    }

    /**
     * Filters the currently enabled suites rather than the full supported list, so restrictions
     * accumulate. Lowering the level later does not restore suites that were already removed; only
     * a new configure call does.
     */
    private void applyCipherRestrictions() {
        boolean fipsRequired = SecurityConfig.getInstance().isFIPSMode();
        if(logger.isDebugEnabled()) {
            logger.debug("Restricting ciphers to " + disabledCiphers + ", i.e. "
                    + RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers) + (fipsRequired ? "; intersecting with FIPS ciphers" : ""));
        }
        CipherSuiteList restrictedCSs = clientContext.getEnabledCipherSuiteList();
        CipherSuite[] cipherSuites = restrictedCSs.toArray();
        // Iterates a snapshot array, so removing suites from the list does not disturb the loop.
        for (int i = 0; i < cipherSuites.length; i++) {
            CipherSuite suite = cipherSuites[i];
            // The level is checked inside the loop, so an unknown level throws on the first suite.
            // With an empty list it does not throw at all.
            switch(disabledCiphers) {
                case 0:
                    break;
                case 1:
                    if(suite.isExportable()) {
                        restrictedCSs.remove(suite);
                    }
                    break;
                case 2:
                    // A suite with key length 16 survives level 2 but is removed at level 3. Level
                    // 4 also removes a suite of length 24.
                    if(suite.getKeyLength() < 16) {
                        restrictedCSs.remove(suite);
                    }
                    break;
                case 3:
                    if(suite.getKeyLength() <= 16) {
                        restrictedCSs.remove(suite);
                    }
                    break;
                case 4:
                    if(suite.getKeyLength() < 32) {
                        restrictedCSs.remove(suite);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + disabledCiphers);
            }
            // When FIPS mode is on, suites outside the FIPS set are removed at every level,
            // including 0.
            if (fipsRequired && !SSLSupport.fipsCipherSuites.contains(suite)) {
                    restrictedCSs.remove(suite);
            }
        }
        // The list is sorted and then set back, because removal alone does not make the context
        // use it.
        restrictedCSs.sort();
        clientContext.setEnabledCipherSuiteList(restrictedCSs);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Reports the context's current enabled list, so the result reflects configure and any
        // cipher restrictions.
        return SSLSupport.cipherNames(clientContext.getEnabledCipherSuiteList());
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return SSLSupport.getCipherNames();
    }
}
