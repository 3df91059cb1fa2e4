package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.RestrictedCiphers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Client-side SSL operations. Every socket made here is in client mode; doHandshake takes a flag
 * for the side instead. Protocol versions are the SSLConstants VERSION_ values: the setter takes a
 * minimum and a maximum, and getAllowedProtocolVersions returns them as a two-element array in the
 * order {from, to}. The session cache lifetime is in seconds. Each createURLConnection variant
 * takes the HostNameVerifier to use for that connection.
 */
public interface SSLClient extends RestrictedCiphers {
	
	/**
     * Performs the SSL handshake on the specified socket.
     *
	 * @param  socket - a socket
	 * @param  isClient - whether this is a client handshake
     *
	 * @throws AXSecurityException
	 * @throws IOException
	 */
	public void doHandshake(Socket socket, boolean isClient) 
		throws AXSecurityException, IOException;

	/**
     * Create a client-mode SSL Socket that wraps an underlying socket.
     *
     * @param baseSocket the existing Socket to wrap.
     * @exception IOException If an I/O error occurs.
	 */
	public Socket createSocket(Socket baseSocket)
		throws AXSecurityException, IOException;

	/**
	 * Create a client-mode SSLSocket that wraps an underlying socket connected to the specified host and port.
	 * 
	 * @param baseSocket
	 * @param hostname
	 * @param port
	 * @return the created socket
	 * @throws IOException
	 * @throws AXSecurityException
	 */
	public Socket createSocket(Socket baseSocket, String hostname, int port) 
		throws AXSecurityException, IOException;
	
    /**
     * Create a client-mode SSL Socket connected to the specified host and port.
     * 
     * @param hostname - a hostname
     * @param port - a port
     * @return the created socket
     * @exception AXSecurityException on error
     * @exception IOException If an I/O error occurs.
     * @exception UnknownHostException If the IP address at a particular host could not be resolved.
     */
    public Socket createSocket(String hostname, int port)
        throws AXSecurityException, IOException, UnknownHostException; 
 

    /**
     * Create a client-mode SSL Socket connected to the specified host and port.
     * 
     * @param address - host's address
     * @param port - a port
     * @return the created socket
     * @exception AXSecurityException on error
     * @exception IOException If an I/O error occurs.
     */
    public Socket createSocket(InetAddress address, int port)
        throws AXSecurityException, IOException; 


    /**
     * Create a client-mode SSL Socket connected to the specified host and port.
     * 
     * @param hostname - a hostname
     * @param port - a port
     * @param localAddress local address
     * @param localPort local port
     * @return the created socket
     * @exception AXSecurityException on error
     * @exception IOException If an I/O error occurs.
     * @exception UnknownHostException If the IP address at a particular host could not be resolved.
     */
    public Socket createSocket(String hostname, int port, InetAddress localAddress, int localPort)
        throws AXSecurityException, IOException, UnknownHostException;

    /**
     * Create a client-mode SSL Socket connected to the specified host and port.
     * 
     * @param address - host's address
     * @param port - a port
     * @param localAddress local address
     * @param localPort local port
     * @return the created socket
     * @exception AXSecurityException on error
     * @exception IOException If an I/O error occurs.
     */
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws AXSecurityException, IOException;

    
    /**
     * Create an HttpURLConnection that establish an outbound connection to a hostname using this SSLClient. 
     * 
     * @param hostname - hostname for host
     * @param hostNameVerifier hostname verifier
     * @return HttpURLConnection on success
     * @throws AXSecurityException
     * @throws IOException
     */
    public HttpURLConnection createURLConnection(String hostname, HostNameVerifier hostNameVerifier)
        throws AXSecurityException, IOException;

    /**
     * Create an HttpURLConnection that establish an outbound connection to a host using this SSLClient. 
     * 
     * @param inetAddr - host's address
     * @param hostNameVerifier hostname verifier
     * @return HttpURLConnection on success
     * @throws AXSecurityException
     * @throws IOException
     */
    public HttpURLConnection createURLConnection(InetAddress inetAddr, HostNameVerifier hostNameVerifier)
        throws AXSecurityException, IOException;


    /**
     * Create an HttpURLConnection that establish an outbound connection to a host/port using this SSLClient. 
     * 
     * @param inetAddr - host's address
     * @param port - a port
     * @param hostNameVerifier hostname verifier
     * @return HttpURLConnection on success
     * @throws AXSecurityException
     * @throws IOException
     */
    public HttpURLConnection createURLConnection(InetAddress inetAddr, int port, HostNameVerifier hostNameVerifier)
        throws AXSecurityException, IOException;


    /**
     * Create an HttpURLConnection that establish an outbound connection to a host/port using this SSLClient. 
     * 
     * @param hostname - a hostname
     * @param port - a port
     * @param hostNameVerifier hostname verifier
     * @return HttpURLConnection on success
     * @throws AXSecurityException
     * @throws IOException
     */
    public HttpURLConnection createURLConnection(String hostname, int port, HostNameVerifier hostNameVerifier)
        throws AXSecurityException, IOException; 


    /**
     * Create an HttpURLConnection that establish an outbound connection to a host/port/uri using this SSLClient. 
     *
     * @param hostname - a hostname
     * @param port - a port
     * @param uri - a uri resource identifier
     * @param hostNameVerifier hostname verifier
     * @return HttpURLConnection on success
     * @throws AXSecurityException
     * @throws IOException
     */
    public HttpURLConnection createURLConnection(String hostname, int port, String uri, HostNameVerifier hostNameVerifier)
    	throws AXSecurityException, IOException;


    /**
     * Gets information of the specified socket.
     *
     * @param socket - a socket
     * @return SSLInfo object
     * @throws AXSecurityException
     *
     * @see SSLInfo
     **/
    public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException;

    /**
     * Sets the minimum and maximum SSL/TLS protocol versions 
     * to be allowed during SSL handshake for this SSLClient.
     * 
     * @param fromVersion minimum version
     * @param toVersion maximum version
     * 
     * @exception AXSecurityException
     **/
    public void setAllowedProtocolVersions(int fromVersion, int toVersion) throws AXSecurityException;
    
    /**
     * Sets the maximum session cached life time for session resumption.
     * 
     * @param seconds
     * 
     * @exception AXSecurityException
     **/
    public void setMaxSessionCachedLife(int seconds) throws AXSecurityException;

    /**
     * Gets the maximum session cached life time for session resumption.
     * 
     * @return maximum session cached life time
     **/
    public int getMaxSessionCachedLife();
    
    /**
     * Gets the minimum and maximum versions of SSL/TLS methods allowed for 
     * SSL handshake.
     * 
     * @return { fromVersion, toVersion } array
     * 
     * @exception AXSecurityException
     **/
    public int[] getAllowedProtocolVersions() throws AXSecurityException;
}
