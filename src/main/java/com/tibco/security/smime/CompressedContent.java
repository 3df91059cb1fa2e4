/*
 * Declares compressed S/MIME content, filled through setContent, setDataHandler or
 * setCompressedContent, with headers set separately, and read back through getContent,
 * getDataHandler or writeTo.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.Header;

public abstract interface CompressedContent
{
	public abstract void setContent(InputStream input, OutputStream output)
		throws AXSecurityException;

	public abstract void setContent(InputStream input, String contentType, String contentTransferEncoding)
		throws AXSecurityException;

	public abstract void setCompressedContent(InputStream input)
		throws AXSecurityException;

	public abstract void setContentHeaders(Header[] headers)
		throws AXSecurityException;

	public abstract Object getContent()
		throws AXSecurityException;

	public abstract DataHandler getDataHandler()
		throws AXSecurityException;

	public abstract void setDataHandler(DataHandler dataHandler, String contentType, String contentTransferEncoding)
		throws AXSecurityException;

	public abstract String getContentType();

	/**
	 * Declares only IOException, unlike the members that throw AXSecurityException.
	 */
	public abstract void writeTo(OutputStream os)
		throws IOException;
}
