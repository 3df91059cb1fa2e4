/*
 * Declares an S/MIME object whose content is both compressed and signed. Content goes in through
 * setDataHandler, setText or one of the setContent overloads. sign applies an Identity with a
 * digest algorithm name, and output, verify, getCertificates and getMessageDigest read the result.
 * The two getVendor methods return the underlying signed and compressed objects as untyped Object.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.Multipart;

public abstract interface CompressAndSignedContent
{
	public abstract void setDataHandler(DataHandler dataHandler)
		throws AXSecurityException;

	public abstract void setContent(InputStream input)
		throws AXSecurityException;

	public abstract void setContent(InputStream input, String contentType, String encoding)
		throws AXSecurityException;

	public abstract void setText(String text)
		throws AXSecurityException;

	public abstract void sign(Identity identity, String digestAlgorithm)
		throws AXSecurityException;

	public abstract void sign(Identity identity, String digestAlgorithm, String micAlgorithm)
		throws AXSecurityException;

	public abstract void setContent(Object content, String contentType)
		throws AXSecurityException;

	public abstract void setContent(Multipart content)
		throws AXSecurityException;

	public abstract DataHandler getDataHandler()
		throws AXSecurityException;

	public abstract void setContent(Object content)
		throws AXSecurityException;

	public abstract Cert[] getCertificates()
		throws AXSecurityException;

	/**
	 * This form returns a Cert, while the overload below checks against a given certificate and
	 * returns nothing.
	 */
	public abstract Cert verify()
		throws AXSecurityException;

	public abstract void verify(Cert certificate)
		throws AXSecurityException;

	/**
	 * Declares IOException as well as AXSecurityException because it writes to the given stream.
	 */
	public abstract void output(OutputStream os, String canonicalForm)
		throws AXSecurityException, IOException;

	public abstract String getContentType();

	public abstract Object getContent()
		throws AXSecurityException;

	public abstract byte[] getMessageDigest(Cert certificate)
		throws AXSecurityException;

	public abstract Object getVendorSignedObject();

	public abstract Object getVendorCompressedObject();
}
