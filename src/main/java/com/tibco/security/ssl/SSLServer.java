package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.RestrictedCiphers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Used to create an SSL server.
 * <p><p>
 * Normal use would be:
 * <li>SSLServer sslserver = SSLFactory.getInstance().createSSLServer
 * <li>ServerSocket ss = sslserver.createServerSocket()
 * <li>ss.setSoTimeout(60000); // optional
 * <li>while(true) {
 * <li>&nbsp; &nbsp; s = sslserver.accept(ss);
 * <p>... 
 */
public interface SSLServer extends RestrictedCiphers {
    
    /**
     * Create a server socket
     */
    ServerSocket createServerSocket(int localport) throws
            AXSecurityException, IOException;
    /**
     * Create a server socket
     */
    ServerSocket createServerSocket(int localport, int serverSocketQueueLimit) throws
            AXSecurityException, IOException;
    /**
     * Create a server socket
     *
     */
    ServerSocket createServerSocket(int localport, int serverSocketQueueLimit,
            InetAddress localInetAddress) throws AXSecurityException, IOException;
    
    /**
     * Accept a connection and perform authentication.
     * @return the accepted socket
     */
    Socket accept(ServerSocket ss) throws AXSecurityException, IOException;

    /**
     * Post-accept SSL certificate based authentication.
     * @param socket the connected socket
     */
    void postAccept(Socket socket) throws AXSecurityException, IOException;

    /** Returns the SSL details of the socket */
    SSLInfo getSSLInfo(Socket s) throws AXSecurityException;
    
    /** Set allowed protocols */
    void setAllowedProtocols(String[] protocols) throws AXSecurityException;
}
