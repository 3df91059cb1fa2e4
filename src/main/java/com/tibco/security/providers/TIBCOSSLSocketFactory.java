/*
 * An SSLSocketFactory that decorates another factory. The cipher suite queries are passed through
 * unchanged, and each creation overload gets a socket from the inner factory, casts it to
 * SSLSocket, and wraps it in TIBCOSSLSocketWrapper, so callers never receive the inner socket
 * directly. TIBCOCtxWrapper.engineGetSocketFactory uses the package-private constructor to wrap
 * its delegate's factory. The public no-arg constructor builds its own TIBCOCtxWrapper, which
 * loads key and trust material from the javax.net.ssl system properties, so the class can be
 * created by name as a default factory.
 */
package com.tibco.security.providers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TIBCOSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory socketFactory;

    TIBCOSSLSocketFactory(final SSLSocketFactory socketFactory)
    {
        this.socketFactory = socketFactory;
    }

    public TIBCOSSLSocketFactory()
    {
        // A new TIBCOCtxWrapper is created per instance; in identity mode the wrapped factory
        // comes from SSLFactory rather than the delegate.
        this(new TIBCOCtxWrapper().engineGetSocketFactory());
    }

    @Override
    public Socket createSocket() throws IOException
    {
        // The socket is unconnected; it is wrapped before the caller connects it.
        return new TIBCOSSLSocketWrapper( (SSLSocket) socketFactory.createSocket());
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port,
                               final InetAddress localAddress, final int localPort) throws IOException
    {
        final Socket baseSocket = socketFactory.createSocket(address, port, localAddress, localPort);
        return new TIBCOSSLSocketWrapper((SSLSocket) baseSocket);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port) throws IOException
    {
        final Socket baseSocket = socketFactory.createSocket(address, port);
        return new TIBCOSSLSocketWrapper( (SSLSocket) baseSocket);
    }

        /**
         * Layers TLS over an existing connected socket; autoClose is passed through, so whether
         * closing the result also closes socket is decided by the inner factory.
         */
        @Override
        public Socket createSocket(final Socket socket, final String host,
                        final int port, final boolean autoClose) throws IOException {
                return new TIBCOSSLSocketWrapper( (SSLSocket) socketFactory.createSocket(socket, host, port, autoClose));
        }

    @Override
    public Socket createSocket(final String host, final int port,
                               final InetAddress localAddress, final int localPort) throws IOException, UnknownHostException
    {
        // Host name resolution and local binding are done by the inner factory; an
        // UnknownHostException propagates unchanged.
        final Socket baseSocket = socketFactory.createSocket(host, port, localAddress, localPort);
        return new TIBCOSSLSocketWrapper((SSLSocket) baseSocket);
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException
    {
        final Socket baseSocket = socketFactory.createSocket(host, port);
        return new TIBCOSSLSocketWrapper( (SSLSocket) baseSocket);
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        // The default suites come from the inner factory, so they follow its configuration, for
        // example the NoExportableCiphers restriction when SSLFactory supplied it.
        return socketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return socketFactory.getSupportedCipherSuites();
    }
}
