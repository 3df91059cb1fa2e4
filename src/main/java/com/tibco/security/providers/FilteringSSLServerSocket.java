package com.tibco.security.providers;

import com.tibco.security.ssl.SSLFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.SSLServerSocket;

/**
 * SSLServerSocket that forwards to a wrapped one whose enabled cipher suites it filters on
 * construction, like TIBCOSSLSocketWrapper.
 */
public class FilteringSSLServerSocket extends SSLServerSocket
{
	private final SSLServerSocket delegate;

	public FilteringSSLServerSocket(SSLServerSocket delegate) throws IOException
	{
		this.delegate = delegate;
		delegate.setEnabledCipherSuites(SSLFactory.filter_ciphers.filter(delegate.getEnabledCipherSuites()));
	}

	public Socket accept() throws IOException { return delegate.accept(); }
	public void bind(SocketAddress endpoint) throws IOException { delegate.bind(endpoint); }
	public void bind(SocketAddress endpoint, int backlog) throws IOException { delegate.bind(endpoint, backlog); }
	public void close() throws IOException { delegate.close(); }
	public InetAddress getInetAddress() { return delegate.getInetAddress(); }
	public int getLocalPort() { return delegate.getLocalPort(); }
	public SocketAddress getLocalSocketAddress() { return delegate.getLocalSocketAddress(); }
	public boolean isBound() { return delegate.isBound(); }
	public boolean isClosed() { return delegate.isClosed(); }
	public int getSoTimeout() throws IOException { return delegate.getSoTimeout(); }
	public void setSoTimeout(int timeout) throws SocketException { delegate.setSoTimeout(timeout); }
	public String toString() { return delegate.toString(); }
	public String[] getEnabledCipherSuites() { return delegate.getEnabledCipherSuites(); }
	public void setEnabledCipherSuites(String[] suites) { delegate.setEnabledCipherSuites(suites); }
	public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
	public String[] getSupportedProtocols() { return delegate.getSupportedProtocols(); }
	public String[] getEnabledProtocols() { return delegate.getEnabledProtocols(); }
	public void setEnabledProtocols(String[] protocols) { delegate.setEnabledProtocols(protocols); }
	public void setNeedClientAuth(boolean need) { delegate.setNeedClientAuth(need); }
	public boolean getNeedClientAuth() { return delegate.getNeedClientAuth(); }
	public void setWantClientAuth(boolean want) { delegate.setWantClientAuth(want); }
	public boolean getWantClientAuth() { return delegate.getWantClientAuth(); }
	public void setUseClientMode(boolean mode) { delegate.setUseClientMode(mode); }
	public boolean getUseClientMode() { return delegate.getUseClientMode(); }
	public void setEnableSessionCreation(boolean flag) { delegate.setEnableSessionCreation(flag); }
	public boolean getEnableSessionCreation() { return delegate.getEnableSessionCreation(); }
}
