/*
 * Wraps an existing SSLSocket and forwards almost every socket and TLS call to it, the delegate
 * holding all connection, stream and session state. At construction the delegate's enabled cipher
 * suites are replaced with the result of SSLFactory.filter_ciphers. Requests to change enabled
 * protocols, client mode, or need/want client auth are logged at debug level and dropped, and the
 * client-auth getters report false whatever the delegate holds. setSSLParameters, unlike
 * setEnabledProtocols, does pass protocols through to the delegate, along with cipher suites and
 * the endpoint identification algorithm.
 */
package com.tibco.security.providers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import com.tibco.security.ssl.SSLFactory;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TIBCOSSLSocketWrapper extends SSLSocket
{
	/**
	 * Receives the debug messages written when a configuration request is dropped or a client-auth
	 * getter is called.
	 */
	private static final Logger logger = LoggerFactory.getLogger(TIBCOSSLSocketWrapper.class);
	/**
	 * Set once; every forwarded call reads it, so a null argument makes the constructor throw
	 * NullPointerException on its first use.
	 */
	private final SSLSocket delegate;

	public TIBCOSSLSocketWrapper(SSLSocket delegate)
	{
		this.delegate = delegate;
		// Filtering happens only here, once; suites set later through setEnabledCipherSuites or
		// setSSLParameters reach the delegate unfiltered.
		delegate.setEnabledCipherSuites(SSLFactory.filter_ciphers.filter(delegate.getEnabledCipherSuites()));
	}

	public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		this.delegate.addHandshakeCompletedListener(listener);
	}

	public void bind(SocketAddress bindpoint) throws IOException
	{
		this.delegate.bind(bindpoint);
	}

	public void close() throws IOException
	{
		this.delegate.close();
	}

	public void connect(SocketAddress endpoint, int timeout) throws IOException
	{
		this.delegate.connect(endpoint, timeout);
	}

	public void connect(SocketAddress endpoint) throws IOException
	{
		this.delegate.connect(endpoint);
	}

	public boolean equals(Object obj)
	{
		// The argument is compared with the delegate, not with this wrapper, and hashCode returns
		// the delegate's hash to match.
		return this.delegate.equals(obj);
	}

	public SocketChannel getChannel()
	{
		return this.delegate.getChannel();
	}

	public String[] getEnabledCipherSuites()
	{
		// After construction this is the filtered list, until it is changed through
		// setEnabledCipherSuites or setSSLParameters.
		return this.delegate.getEnabledCipherSuites();
	}

	public String[] getEnabledProtocols()
	{
		return this.delegate.getEnabledProtocols();
	}

	public boolean getEnableSessionCreation()
	{
		return this.delegate.getEnableSessionCreation();
	}

	public InetAddress getInetAddress()
	{
		return this.delegate.getInetAddress();
	}

	public InputStream getInputStream() throws IOException
	{
		return this.delegate.getInputStream();
	}

	public boolean getKeepAlive() throws SocketException
	{
		return this.delegate.getKeepAlive();
	}

	public InetAddress getLocalAddress()
	{
		return this.delegate.getLocalAddress();
	}

	public int getLocalPort()
	{
		return this.delegate.getLocalPort();
	}

	public SocketAddress getLocalSocketAddress()
	{
		return this.delegate.getLocalSocketAddress();
	}

	public boolean getNeedClientAuth()
	{
		// Always false, whatever the delegate was configured with; getSSLParameters builds its
		// result from this value.
		logger.debug("Returning false on client socket getNeedClientAuth");
		return false;
	}

	public boolean getOOBInline() throws SocketException
	{
		return this.delegate.getOOBInline();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return this.delegate.getOutputStream();
	}

	public int getPort()
	{
		return this.delegate.getPort();
	}

	public int getReceiveBufferSize() throws SocketException
	{
		return this.delegate.getReceiveBufferSize();
	}

	public SocketAddress getRemoteSocketAddress()
	{
		return this.delegate.getRemoteSocketAddress();
	}

	public boolean getReuseAddress() throws SocketException
	{
		return this.delegate.getReuseAddress();
	}

	public int getSendBufferSize() throws SocketException
	{
		return this.delegate.getSendBufferSize();
	}

	public SSLSession getSession()
	{
		return this.delegate.getSession();
	}

	public int getSoLinger() throws SocketException
	{
		return this.delegate.getSoLinger();
	}

	public int getSoTimeout() throws SocketException
	{
		return this.delegate.getSoTimeout();
	}

	public SSLParameters getSSLParameters()
	{
		// Built from this wrapper's getters, so need/want client auth are always false here.
		SSLParameters parameters = new SSLParameters(getEnabledCipherSuites(), getEnabledProtocols());
		// An IllegalArgumentException from either setter is swallowed, so the parameters are still
		// returned.
		try
		{
			if (getNeedClientAuth())
				parameters.setNeedClientAuth(true);
			else if (getWantClientAuth())
				parameters.setWantClientAuth(true);
		}
		catch (IllegalArgumentException ignored)
		{
		}
		return parameters;
	}

	public String[] getSupportedCipherSuites()
	{
		return this.delegate.getSupportedCipherSuites();
	}

	public String[] getSupportedProtocols()
	{
		return this.delegate.getSupportedProtocols();
	}

	public boolean getTcpNoDelay() throws SocketException
	{
		return this.delegate.getTcpNoDelay();
	}

	public int getTrafficClass() throws SocketException
	{
		return this.delegate.getTrafficClass();
	}

	public boolean getUseClientMode()
	{
		return this.delegate.getUseClientMode();
	}

	public boolean getWantClientAuth()
	{
		logger.debug("Returning false on client socket getWantClientAuth");
		// Always false, like getNeedClientAuth, so the wrapper never reports a want-client-auth
		// setting.
		return false;
	}

	public int hashCode()
	{
		return this.delegate.hashCode();
	}

	public boolean isBound()
	{
		return this.delegate.isBound();
	}

	public boolean isClosed()
	{
		return this.delegate.isClosed();
	}

	public boolean isConnected()
	{
		return this.delegate.isConnected();
	}

	public boolean isInputShutdown()
	{
		return this.delegate.isInputShutdown();
	}

	public boolean isOutputShutdown()
	{
		return this.delegate.isOutputShutdown();
	}

	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		this.delegate.removeHandshakeCompletedListener(listener);
	}

	public void sendUrgentData(int value) throws IOException
	{
		this.delegate.sendUrgentData(value);
	}

	public void setEnabledCipherSuites(String[] suites)
	{
		// Passed straight through, so the construction-time filter is not applied again here.
		this.delegate.setEnabledCipherSuites(suites);
	}

	public void setEnabledProtocols(String[] protocols)
	{
		// The guard avoids building the Arrays.toString text when debug logging is off; the
		// delegate's protocols stay as they were.
		if (logger.isDebugEnabled()) {
			logger.debug("Ignoring request for " + Arrays.toString(protocols));
		}
	}

	public void setEnableSessionCreation(boolean flag)
	{
		this.delegate.setEnableSessionCreation(flag);
	}

	public void setKeepAlive(boolean keepAlive) throws SocketException
	{
		this.delegate.setKeepAlive(keepAlive);
	}

	public void setNeedClientAuth(boolean need)
	{
		// Dropped, so getNeedClientAuth keeps returning false and the delegate's setting is left
		// unchanged.
		if (logger.isDebugEnabled()) {
			logger.debug("Ignoring request for setNeedClientAuth " + need);
		}
	}

	public void setOOBInline(boolean oobinline) throws SocketException
	{
		this.delegate.setOOBInline(oobinline);
	}

	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth)
	{
		this.delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	public void setReceiveBufferSize(int size) throws SocketException
	{
		this.delegate.setReceiveBufferSize(size);
	}

	public void setReuseAddress(boolean reuse) throws SocketException
	{
		this.delegate.setReuseAddress(reuse);
	}

	public void setSendBufferSize(int size) throws SocketException
	{
		this.delegate.setSendBufferSize(size);
	}

	public void setSoLinger(boolean on, int timeout) throws SocketException
	{
		this.delegate.setSoLinger(on, timeout);
	}

	public void setSoTimeout(int timeout) throws SocketException
	{
		this.delegate.setSoTimeout(timeout);
	}

	/**
	 * Only cipher suites, protocols and the endpoint identification algorithm are applied, and each
	 * only when non-null; client-auth and the other SSLParameters fields are dropped.
	 */
	public void setSSLParameters(SSLParameters p)
	{
		String[] ciphers = p.getCipherSuites();
		if (ciphers != null) {
			this.delegate.setEnabledCipherSuites(ciphers);
		}
		String[] protocols = p.getProtocols();
		if (protocols != null) {
			this.delegate.setEnabledProtocols(protocols);
		}
		String identification = p.getEndpointIdentificationAlgorithm();
		if (identification != null) {
			// The delegate's full parameters are fetched after the suite and protocol updates
			// above, so writing them back changes only the algorithm and keeps those updates;
			// fetching them earlier would let the write-back undo the updates.
			SSLParameters delegateParameters = this.delegate.getSSLParameters();
			delegateParameters.setEndpointIdentificationAlgorithm(identification);
			this.delegate.setSSLParameters(delegateParameters);
		}
	}

	public void setTcpNoDelay(boolean on) throws SocketException
	{
		this.delegate.setTcpNoDelay(on);
	}

	public void setTrafficClass(int value) throws SocketException
	{
		this.delegate.setTrafficClass(value);
	}

	public void setUseClientMode(boolean mode)
	{
		// Dropped, so the socket keeps whatever mode the delegate had when wrapped, and
		// getUseClientMode reports that mode.
		if (logger.isDebugEnabled()) {
			logger.debug("Ignoring request for setUseClientMode " + mode);
		}
	}

	public void setWantClientAuth(boolean want)
	{
		// Dropped, matching getWantClientAuth, which always returns false.
		if (logger.isDebugEnabled()) {
			logger.debug("Ignoring request for setWantClientAuth " + want);
		}
	}

	public void shutdownInput() throws IOException
	{
		this.delegate.shutdownInput();
	}

	public void shutdownOutput() throws IOException
	{
		this.delegate.shutdownOutput();
	}

	public void startHandshake() throws IOException
	{
		// The handshake runs on the delegate with its current suites and protocols, including any
		// set through setSSLParameters.
		this.delegate.startHandshake();
	}

	public String toString()
	{
		return this.delegate.toString();
	}

	protected Object clone() throws CloneNotSupportedException {
		// Throws the unchecked UnsupportedOperationException rather than the declared
		// CloneNotSupportedException.
		throw new UnsupportedOperationException();
	}
}
