/*
 * Declares S/MIME encrypted content. init takes an untyped vendor context, and content comes from
 * an object with a content type, a Multipart or a SignedContent. encrypt takes one or several
 * recipient certificates with an int algorithm id, and decrypt takes one Identity, several, or a
 * bare PK.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.security.PK;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.Multipart;

public abstract interface EncryptedContent
{
	public abstract void init(Object vendorContext)
		throws AXSecurityException;

	/**
	 * The id is a plain int; SMIMEConstants defines ids such as DES_CBC and AES_128_CBC.
	 */
	public abstract Object encrypt(Cert certificate, int algorithmID)
		throws AXSecurityException;

	public abstract Object encrypt(Cert[] certificates, int algorithmID)
		throws AXSecurityException;

	public abstract void setContent(Object content, String contentType)
		throws AXSecurityException;

	public abstract void setContent(Multipart simpleData)
		throws AXSecurityException;

	public abstract void setContent(SignedContent signedContent)
		throws AXSecurityException;

	public abstract DataHandler getDataHandler()
		throws AXSecurityException;

	public abstract void output(OutputStream os, String upstreamContentType)
		throws AXSecurityException, IOException;

	public abstract Object decrypt(Identity identity)
		throws AXSecurityException;

	public abstract Object decrypt(Identity[] identities)
		throws AXSecurityException;

	public abstract Object decrypt(PK privateKey)
		throws AXSecurityException;

	public abstract String getContentType();

	/**
	 * Unlike most members here, declares no checked exception.
	 */
	public abstract Object getContent();
}
