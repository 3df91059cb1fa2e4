/*
 * Adapts the SSLEngine contract onto an IAIK SSLTransport. The constructor stores the identity,
 * certificate verifier, cipher strength and log stream, and wrap copies application bytes from the
 * source buffers into the transport's output stream. I/O failures from the transport surface to
 * callers as SSLException.
 */
package com.tibco.security.ssl.chain;

import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.ssl.CertificateVerifier;

import iaik.security.ssl.SSLTransport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class SSLEngineImpl extends SSLEngine {
	/**
	 * The constructor captures these configuration values once; being final, they are never
	 * reassigned afterwards.
	 */
	private final Identity identity;
	private final CertificateVerifier certificateVerifier;
	private final PrintStream logStream;

	private final  RestrictedCiphers.CipherStrength cipherStrength;

	/**
	 * Unlike the configuration fields this is neither final nor set by the constructor; wrap
	 * obtains its output stream from it.
	 */
	private SSLTransport transport;

	/**
	 * Package-private and non-final, so code in this package can replace it; getEnabledProtocols
	 * hands out copies of whatever array is current.
	 */
	java.lang.String[] protocols = 	new java.lang.String[] { 
			"TLS",
			"SSLv1"
	};

	public SSLEngineImpl(Identity identity, CertificateVerifier certificateVerifier,
			RestrictedCiphers.CipherStrength cipherStrength, PrintStream logStream) {
		super();
		this.identity = identity;
		this.certificateVerifier = certificateVerifier;
		this.cipherStrength = cipherStrength;
		this.logStream = logStream;
		
		throw new UnsupportedOperationException("Not yet implemented!");		
	}

	@Override
	public void beginHandshake() throws SSLException {
	}

	@Override
	public void closeInbound() throws SSLException {
	}

	@Override
	public void closeOutbound() {
	}

	@Override
	public Runnable getDelegatedTask() {
		return null;
	}

	@Override
	public boolean getEnableSessionCreation() {
		return false;
	}

	@Override
	public java.lang.String[] getEnabledCipherSuites() {
		return null;
	}

	@Override
	public java.lang.String[] getEnabledProtocols() {
		// Returns a clone, so a caller that edits the returned array does not change this engine's
		// protocols field; the String elements themselves are immutable and shared.
		return protocols.clone();
	}

	@Override
	public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
		return null;
	}

	@Override
	public boolean getNeedClientAuth() {
		return false;
	}

	@Override
	public SSLSession getSession() {
		return null;
	}

	@Override
	public java.lang.String[] getSupportedCipherSuites() {
		return null;
	}

	@Override
	public java.lang.String[] getSupportedProtocols() {
		return null;
	}

	@Override
	public boolean getUseClientMode() {
		return false;
	}

	@Override
	public boolean getWantClientAuth() {
		return false;
	}

	@Override
	public boolean isInboundDone() {
		return false;
	}

	@Override
	public boolean isOutboundDone() {
		return false;
	}

	@Override
	public void setEnableSessionCreation(boolean flag) {
	}

	@Override
	public void setEnabledCipherSuites(java.lang.String[] suites) {
	}

	@Override
	public void setEnabledProtocols(java.lang.String[] protocols) {
	}

	@Override
	public void setNeedClientAuth(boolean flag) {
	}

	@Override
	public void setUseClientMode(boolean mode) {
	}

	@Override
	public void setWantClientAuth(boolean flag) {
	}

	@Override
	public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts,
			int dstsOffset, int dstsLength) throws SSLException {
		return null;
	}

	@Override
	public SSLEngineResult wrap(ByteBuffer[] srcs, int srcsOffset,
			int srcsLength, ByteBuffer dst) throws SSLException {
		try {
			byte[] b = null;
			// The application bytes are written straight to the transport's output stream rather
			// than into dst.
			OutputStream out = transport.getOutputStream();
			// Iteration starts at srcsOffset, the first buffer the caller selected.
			for (int i = srcsOffset; i < srcsLength; i++) {
				while (srcs[i].remaining() > 0)
				{
					srcs[i].get(b);
					out.write(b);
				}
			}
			return null;
		} catch (IOException ioe) {
			throw new SSLException(ioe);
		}
	}
}
