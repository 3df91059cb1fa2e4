/*
 * Static entry point for S/MIME work that keeps no state. Each method calls
 * SMimeProvider.getInstance() afresh and forwards its arguments unchanged to the instance
 * returned. Which implementation signs, encrypts, compresses or decrypts therefore depends wholly
 * on that provider.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.smime.vendor.SMimeProvider;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMIME
{
	public static String getContentHandler(String mimeType)
	{
		return SMimeProvider.getInstance().getContentHandler(mimeType);
	}

	public static SignedContent createSignedContent(int options)
		throws AXSecurityException
	{
		// The int and Object option overloads go to the matching provider overloads; nothing is
		// converted here.
		return SMimeProvider.getInstance().createSignedContent(options);
	}

	public static SignedContent createSignedContent(Object options)
		throws AXSecurityException
	{
		return SMimeProvider.getInstance().createSignedContent(options);
	}

	public static EncryptedContent createEncryptedContent()
		throws AXSecurityException
	{
		return SMimeProvider.getInstance().createEncryptedContent();
	}

	public static EncryptedContent createEncryptedContent(Object options)
		throws AXSecurityException
	{
		return SMimeProvider.getInstance().createEncryptedContent(options);
	}

	public static CompressedContent createCompressedContent()
		throws AXSecurityException
	{
		return SMimeProvider.getInstance().createCompressedContent();
	}

	public static CompressedContent createCompressedContent(Object options)
		throws AXSecurityException
	{
		return SMimeProvider.getInstance().createCompressedContent(options);
	}

	public static MimeMultipart createMultipart()
	{
		return SMimeProvider.getInstance().createMultipart();
	}

	public static MimeMultipart createMultipart(String subType)
	{
		return SMimeProvider.getInstance().createMultipart(subType);
	}

	public static MimeBodyPart createBodyPart()
	{
		return SMimeProvider.getInstance().createBodyPart();
	}

	public static MimeBodyPart createBodyPart(InternetHeaders headers, byte[] content)
		throws MessagingException
	{
		// The only createBodyPart form that declares MessagingException.
		return SMimeProvider.getInstance().createBodyPart(headers, content);
	}

	public static boolean isSigned(Object dataHandler)
	{
		// Takes an untyped Object, so what counts as signed, encrypted or compressed is decided by
		// the provider.
		return SMimeProvider.getInstance().isSigned(dataHandler);
	}

	public static boolean isEncrypted(Object dataHandler)
	{
		return SMimeProvider.getInstance().isEncrypted(dataHandler);
	}

	public static boolean isCompressed(Object dataHandler)
	{
		return SMimeProvider.getInstance().isCompressed(dataHandler);
	}

	public static Object decrypt(Object form, Identity user)
		throws AXSecurityException
	{
		// The Identity and PK overloads differ only in the key material passed on.
		return SMimeProvider.getInstance().decrypt(form, user);
	}

	public static Object decrypt(Object form, PK privateKey)
		throws AXSecurityException
	{
		return SMimeProvider.getInstance().decrypt(form, privateKey);
	}

	/** Access generic utility methods */
	public static PKCS7Util getPKCS7Util()
		throws AXSecurityException
	{
		// Returns the provider's PKCS7Util, which signs, verifies, encrypts and decrypts raw
		// streams.
		return SMimeProvider.getInstance().getPKCS7Util();
	}
}
