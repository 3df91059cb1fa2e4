/*
 * An SSLServerSocketFactory that decorates another factory: cipher suite queries pass straight
 * through, and every server socket the inner factory creates is cast to SSLServerSocket and
 * wrapped in a FilteringSSLServerSocket. TIBCOCtxWrapper uses the package-private constructor with
 * its delegate's factory. The public no-arg constructor lets the class be created by name as a
 * default factory.
 */
package com.tibco.security.providers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class TIBCOSSLServerSocketFactory extends SSLServerSocketFactory {

	private final SSLServerSocketFactory serverSocketFactory;

	TIBCOSSLServerSocketFactory(
		final SSLServerSocketFactory serverSocketFactory) {
		this.serverSocketFactory = serverSocketFactory;
	}

	/**
	 * Each call builds a new TIBCOCtxWrapper, so stores are reread from the system properties; in
	 * identity mode the inner factory comes from SSLFactory.
	 */
	public TIBCOSSLServerSocketFactory() {
		this(new TIBCOCtxWrapper().engineGetServerSocketFactory());
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return serverSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return serverSocketFactory.getSupportedCipherSuites();
	}

	@Override
	public ServerSocket createServerSocket() throws IOException {
		// The inner factory must return an SSLServerSocket; any other socket type fails the cast
		// with ClassCastException.
		return new FilteringSSLServerSocket(
			(SSLServerSocket)this.serverSocketFactory.createServerSocket());
	}

	@Override
	public ServerSocket createServerSocket(final int port) throws IOException {
		return new FilteringSSLServerSocket(
			(SSLServerSocket)this.serverSocketFactory.createServerSocket(port));
	}

	@Override
	public ServerSocket createServerSocket(final int port, final int backlog)
		throws IOException {
		return new FilteringSSLServerSocket(
			(SSLServerSocket)this.serverSocketFactory.createServerSocket(port, backlog));
	}

	@Override
	public ServerSocket createServerSocket(final int port, final int backlog,
		final InetAddress iFace) throws IOException {
		// As with the other overloads, port, backlog and interface are passed unchanged to the
		// inner factory before the result is wrapped.
		final ServerSocket serverSocket = serverSocketFactory.createServerSocket(port, backlog, iFace);
		return new FilteringSSLServerSocket((SSLServerSocket)serverSocket);
	}
}
