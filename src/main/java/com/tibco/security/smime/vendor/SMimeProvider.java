package com.tibco.security.smime.vendor;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.smime.CompressedContent;
import com.tibco.security.smime.EncryptedContent;
import com.tibco.security.smime.PKCS7Util;
import com.tibco.security.smime.SignedContent;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMimeProvider S / MIME Vendor support for creating empty contents and processing.
 */
public abstract class SMimeProvider
{
	// use getInstance() to get the instance.
	static SMimeProvider instance = null;

	/**
	 * Shared by all provider implementations. getInstance logs initialization failures here
	 * instead of throwing them.
	 */
	protected final static Logger logger = LoggerFactory.getLogger("com.tibco.security.smime");

	/**
	 * init S / MIME support
	 * @param vendor S / MIME Vendor
	 * @throws AXSecurityException
	 */
	public static void init(String vendor) throws AXSecurityException 
	{
		try 
		{
			// Any vendor other than "entrust6" (case-insensitive) falls back to "bcfips". The
			// implementation is then loaded by reflection as
			// com.tibco.security.smime.SMIMESupport_ followed by the vendor name. That class must
			// have a public no-argument constructor. A null vendor throws NullPointerException,
			// which is caught and reported with vendor null.
			if (!vendor.equalsIgnoreCase("entrust6"))
				vendor = "bcfips";
			String classname = "com.tibco.security.smime.SMIMESupport_" + vendor;
			instance = (SMimeProvider) Class.forName(classname).newInstance();
		} 
		catch (Exception e) 
		{
			// Only the message of the cause is kept in the new exception, not the cause itself.
			throw new AXSecurityException(("cannot initialize S/MIME vendor " + vendor + ": " + e.getMessage()));
		}
	}

	/**
	 * get SMimeProvider instance
	 * @return SMimeProvider instance
	 */
	public static SMimeProvider getInstance() 
	{
		try {
			// Re-initializes on every call, so each call creates a new instance for the vendor
			// that is current. If that fails, the error is only logged and the previous instance
			// is returned. That can be null when no call has ever succeeded, so callers should
			// check for null.
			init(TIBCOSecurity.getVendor());
		}catch (Exception e){
			logger.error(e.toString(),e);
		}
		return instance;
	}

	/**
	 * get the content handler for a content type
	 * @param type content type
	 * @return content handler
	 */
	public abstract java.lang.String getContentHandler(java.lang.String type);

	/**
	 * create empty SignedContent object.
	 * @param mode MULTIPART_MIXED or MULTIPART_SIGNED, the mode specifies the type of return value of IASignedContent.getContent().
	 * @return SignedContent instance
	 * @throws AXSecurityException
	 */
	public abstract SignedContent createSignedContent(int mode) throws AXSecurityException;

	/**
	 * create SignedContent object with specified content.
	 * @param content to initialise the content , must be a Multipart instance or an IAIKSignedContent instance
	 * @return  SignedContent instance
	 * @throws AXSecurityException
	 */
	public abstract SignedContent createSignedContent(Object content) throws AXSecurityException;

	/**
	 * create empty EncryptedContent object.
	 * @return EncryptedContent instance
	 * @throws AXSecurityException
	 */
	public abstract EncryptedContent createEncryptedContent() throws AXSecurityException;

	/**
	 * create EncryptedContent object with specified content.
	 * @param content to initialise the content , must be a Multipart instance or an IAIKEncryptedContent instance
	 * @return EncryptedContent instance
	 * @throws AXSecurityException
	 */
	public abstract EncryptedContent createEncryptedContent(Object content) throws AXSecurityException;

	/**
	 * create empty CompressedContent object.
	 * @return SMIMEAPI.CompressedContent instance
	 * @throws AXSecurityException
	 */
	public abstract CompressedContent createCompressedContent() throws AXSecurityException;

	/**
	 * create CompressedContent object with specified content.
	 * @param content to initialise the content , must be a Multipart instance or an IAIKCompressedContent instance
	 * @return CompressedContent instance
	 * @throws AXSecurityException
	 */
	public abstract CompressedContent createCompressedContent(Object content) throws AXSecurityException;

	/**
	 * create empty Multipart object.
	 * @return Multipart instance
	 */
	public abstract MimeMultipart createMultipart();

	/**
	 * create empty Multipart object with the specified content type parameter.
	 * @param contentType content type parameter
	 * @return Multipart instance
	 */
	public abstract MimeMultipart createMultipart(java.lang.String contentType);

	/**
	 * create empty BodyPart object.
	 * @return BodyPart instance
	 */
	public abstract MimeBodyPart createBodyPart();

	/**
	 * create BodyPart object.
	 * @param headers headers of the body part
	 * @param content content of the body part
	 * @return BodyPart instance
	 * @throws MessagingException
	 */
	public abstract MimeBodyPart createBodyPart(InternetHeaders headers, byte[] content) throws MessagingException;

	/**
	 * check whether the object is signed.
	 * @param object to check. object could be one of the following types : IASignedContent, Multipart.
	 * @return true if the object signed
	 */
	public abstract boolean isSigned(java.lang.Object object);

	/**
	 * check whether the object is encrypted.
	 * @param object to check. object could be one of the following types : EncryptedContent, Multipart.
	 * @return true if the object encrypted.
	 */
	public abstract boolean isEncrypted(java.lang.Object object);

	/**
	 * check whether the object is compressed.
	 * @param object to check
	 * @return true if the object compressed.
	 */
	public abstract boolean isCompressed(java.lang.Object object);

	/**
	 * decrypt the object using the specified identity.
	 * 
	 * @param mimeObject object to decrypt. object must be an instance of EncryptedContent, otherwise exception thrown.
	 * @param identity identity to decrypt
	 * @return Multipart instance
	 * @throws AXSecurityException
	 */
	public abstract java.lang.Object decrypt(java.lang.Object mimeObject, Identity identity) throws AXSecurityException;

	/**
	 * Decrypt the object using the specified PK.
	 * @param mimeObject object to decrypt. object must be an instance of EncryptedContent, otherwise exception thrown.
	 * @param pk PK to decrypt
	 * @return decrypted Multipart instance
	 * @throws AXSecurityException
	 */
	public abstract java.lang.Object decrypt(java.lang.Object mimeObject, PK pk) throws AXSecurityException;

	/**
	 * get PKCS7Util instance
	 * @return PKCS7Util instance
	 * @throws AXSecurityException
	 */
	public abstract PKCS7Util getPKCS7Util() throws AXSecurityException;
}
