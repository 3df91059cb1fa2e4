package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.smime.vendor.SMimeProvider;
import com.tibco.security.smime.content.CompressedMimeContent;
import com.tibco.security.smime.content.Pkcs7UtilImpl;
import com.tibco.security.smime.content.SignedMimeContent;
import com.tibco.security.smime.content.SmimeEnvelopedContent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.mail.smime.SMIMEEnvelopedParser;

/**
 * S/MIME provider built on the Bouncy Castle mail classes; the decrypt that takes a key pair pins
 * the BCFIPS JCA provider.
 */
public class SMIMESupport_bcfips extends SMimeProvider
{
	/**
	 * List of contents types and their corresponding DataHandlers.
	 */
	public static final String[] dataHandlers = {
	    "multipart/signed",
	    "org.bouncycastle.mail.smime.handlers.multipart_signed",
	    "application/x-pkcs7-signature",
	    "org.bouncycastle.mail.smime.handlers.x_pkcs7_signature",
	    "application/pkcs7-signature",
	    "org.bouncycastle.mail.smime.handlers.pkcs7_signature",
	    // The following types use the handlers
	    // TIBCOPkcs7Mimehandler & TIBCOXPkcs7Mimehandler to support
	    // compressed-data
	    "application/pkcs7-mime",
	    "com.tibco.security.smime.TIBCOPkcs7Mimehandler",
	    "application/x-pkcs7-mime",
	    "com.tibco.security.smime.TIBCOXPkcs7Mimehandler",
	    "application/edi-x12",
	    "com.tibco.security.smime.TIBCOPkcs7Mimehandler",
	    "application/edi-consent",
	    "com.tibco.security.smime.TIBCOPkcs7Mimehandler",
	    "application/edifact",
	    "com.tibco.security.smime.TIBCOPkcs7Mimehandler"
	};

	/**
	 * Get the DataHandler for the given contentType
	 */
	@Override
	public String getContentHandler(String contentType) {
	    // The table holds pairs, content type at even index and handler class at the next odd one;
	    // an odd-length table would make its last entry unreachable.
	    for (int i = 0; i < (dataHandlers.length / 2); ++i) {
		    // Matching is exact and case-sensitive, so a type carrying parameters such as ";
		    // smime-type=..." finds no handler.
		    if (dataHandlers[2 * i].equals(contentType)) {
			    return dataHandlers[2 * i + 1];
            }
	    }
	    // Null means no handler is registered for the type, so the caller has to fall back on its
	    // own default.
	    return null;
	}


	/**
	 * Create a SignedContent object
	 *
	 * @param contentType Type of content
	 * @return SignedContent object
	 */
	@Override
	public SignedContent createSignedContent(int contentType)
			throws AXSecurityException
	{
	    // The instance is only usable after init has set the content type it will produce.
	    SignedContent sc = new SignedMimeContent();
	    sc.init(contentType);
	    return sc;
	}

	/**
	 * Create a SignedContent object
	 *
	 * @param content Content (as generated from this API)
	 * @return SignedContent object
	 */
	@Override
	public SignedContent createSignedContent(Object content)
			throws AXSecurityException
	{
	    SignedContent sc;
	    // Content that is already a SignedContent is passed back as is, with no copy.
	    if (content instanceof SignedContent) {
		    sc = (SignedContent)content;
	    } else {
		    if (content instanceof MimeMultipart) {
			    sc = new SignedMimeContent();
			    sc.setContent(content);
		    } else if (content instanceof MimeBodyPart) {
			    sc = new SignedMimeContent();
			    sc.setContent((MimeBodyPart)content);
		    } else if (content instanceof InputStream) {
			    sc = new SignedMimeContent();
			    try {
				    // The stream is parsed into a body part at once, so it is read here and not
				    // later.
				    sc.setContent(new MimeBodyPart((InputStream)content));
			    } catch (MessagingException e) {
				    throw new AXSecurityException(e);
			    }
		    } else {
			    // A null content fails here with a NullPointerException from getClass, not with an
			    // AXSecurityException.
			    throw new AXSecurityException("unrecognized object type: " + content.getClass().getName());
		    }
	    }
	    return sc;
	}

	/**
	 * Create an EncryptedContent object ready to have content added
	 *
	 * @return EncryptedContent object
	 */
	@Override
	public EncryptedContent createEncryptedContent() throws AXSecurityException
	{
	    return new SmimeEnvelopedContent();
	}

	/**
	 * Create an EncryptedContent object
	 *
	 * @param object Object (EncryptedContent or MimeBodyPart)
	 * @return EncryptedContent object
	 */
	@Override
	public EncryptedContent createEncryptedContent(Object object) throws AXSecurityException
	{
	    // An existing EncryptedContent is passed back unchanged; anything else goes to init, which
	    // decides what it will accept.
	    if (object instanceof EncryptedContent) {
		    return (EncryptedContent)object;
	    }
	    EncryptedContent ec = new SmimeEnvelopedContent();
	    ec.init(object);
	    return ec;
	}

	/**
	 * Create a CompressedContent object ready for use
	 *
	 * @return CompressedContent object
	 */
	@Override
	public CompressedContent createCompressedContent() throws AXSecurityException
	{
	    return new CompressedMimeContent();
	}

	/**
	 * Create a CompressedContent object
	 *
	 * @param object Object (CompressedContent, MimeBodyPart or InputStream)
	 * @return CompressedContent object
	 */
	@Override
	public CompressedContent createCompressedContent(Object object) throws AXSecurityException
	{
	    if (object instanceof CompressedContent) {
	        return (CompressedContent) object;
        }

	    // A body part may already carry a parsed CompressedContent, for example one that the
	    // registered pkcs7-mime handler has produced.
	    if (object instanceof MimeBodyPart) {
		    CompressedContent rc = null;
		    MimeBodyPart mbp = (MimeBodyPart)object;
		    try {
			    Object o = mbp.getContent();
			    if (o instanceof CompressedContent) {
				    rc = (CompressedContent)o;
                } else {
				    rc = new CompressedMimeContent();
				    // Any other content must be an InputStream; a different type fails with a
				    // ClassCastException, which is not wrapped.
				    rc.setCompressedContent((InputStream)o);
			    }
		    } catch (IOException | MessagingException e) {
			    throw new AXSecurityException(e);
		    }
		    return rc;            
	    } else if (object instanceof InputStream) {
			CompressedContent rc = new CompressedMimeContent();
			rc.setCompressedContent((InputStream) object);
		    return rc;
	    } else {
		    // A null object lands here and throws a NullPointerException from getClass.
		    throw new AXSecurityException("unrecognized object type: " + object.getClass().getName());            
	    }
	}

	/**
	 * Create a MimeMultipart
	 *
	 * @return The MimeMultipart Object
	 */
	@Override
	public MimeMultipart createMultipart()
	{
	    return new MimeMultipart();
	}

	/**
	 * Create a MimeMultipart
	 *
	 * @param contentType Subtype of the multipart
	 */
	@Override
	public MimeMultipart createMultipart(String contentType)
	{
	    return new MimeMultipart(contentType);
	}

	/**
	 * Create a MimeBodyPart.
	 *
	 * @return MimeBodyPart
	 */
	@Override
	public MimeBodyPart createBodyPart()
	{
	    return new MimeBodyPart();
	}

	/**
	 * Create a MimeBodyPart.
	 *
	 * @param headers Headers
	 * @param content Content
	 * @return MimeBodyPart
	 */
	@Override
	public MimeBodyPart createBodyPart(InternetHeaders headers, byte[] content)
			throws MessagingException
	{
	    return new MimeBodyPart(headers, content);
	}

	/**
	 * Determine if the object is signed
	 *
	 * @param object Object to inspect (MimePart or MimeMultipart)
	 * @return boolean - true if signed
	 */
	@Override
	public boolean isSigned(Object object)
	{
	    // Every failure is logged and reported as not signed, so this method never throws.
	    try {
		    if (object instanceof MimePart) {
			    MimePart mp = (MimePart)object;
				String contentType = mp.getContentType();
			    // Prefix match on the lowercased type, so parameters after the type do not prevent
			    // a match.
			    if (contentType != null && (
				        contentType.toLowerCase().startsWith("multipart/signed") ||
				        contentType.toLowerCase().startsWith("application/pkcs7-signature") ||
				        contentType.toLowerCase().startsWith("application/x-pkcs7-signature")
				        )) 
			    {
				    return true;
                }
                // An opaque signature is a pkcs7-mime part whose smime-type is signed-data.
                contentType = mp.getContentType();
			    if (contentType != null && (
				        contentType.toLowerCase().contains("signed-data")
				        )) {
				    return true;
                }
		    } else if (object instanceof MimeMultipart) {
			    MimeMultipart mp = (MimeMultipart)object;
			    // Index 1 is the second part, where the signature sits in a multipart/signed; a
			    // multipart with fewer parts throws, and that ends up as false.
			    BodyPart bp = mp.getBodyPart(1);
			    // A part with no Content-Type header makes getHeader return null; the exception is
			    // caught and the result is false.
			    String contentType = bp.getHeader("Content-Type")[0];
			    if (contentType != null && (
				        contentType.toLowerCase().startsWith("multipart/signed") ||
				        contentType.toLowerCase().startsWith("application/pkcs7-signature") ||
				        contentType.toLowerCase().startsWith("application/x-pkcs7-signature")
				        )) 
			    {

				    return true;
                }
			    contentType = mp.getContentType();
			    if (contentType != null && (
				        contentType.toLowerCase().startsWith("multipart/signed") ||
				        contentType.toLowerCase().startsWith("application/pkcs7-signature") ||
				        contentType.toLowerCase().startsWith("application/x-pkcs7-signature")
				        )) 
			    {
				    return true;
                }
		    } else {
			    // A null object throws here and is caught below, so the result is false.
			    logger.trace("Wrong call pattern {}", object.getClass());
		    }
	    } catch (Exception e) {
		    logger.warn("Ignoring exception in isSigned ", e);
	    }

	    return false;
	}

	/**
	 * Determine if the object is encrypted
	 * 
	 * @param object Object to inspect (EncryptedContent or MimePart)
	 * @return boolean - true if encrypted
	 */
	@Override
	public boolean isEncrypted(Object object)
	{
	    // Looks for the smime-type parameter value anywhere in the type string, not for a prefix.
	    if (object instanceof EncryptedContent) {
		    EncryptedContent ec = (EncryptedContent)object;
		    String contentType = ec.getContentType();
		    if (contentType != null && contentType.toLowerCase().contains("enveloped-data")) {
				    return true;
            }
	    } else if (object instanceof MimePart) {
		    MimePart mp = (MimePart)object;
		    try {
			    // The raw header is tried first and the parsed content type second; a missing
			    // header throws and the result is false.
			    String contentType = mp.getHeader("Content-Type")[0];
			    if (contentType != null && contentType.toLowerCase().contains("enveloped-data")) {
				    return true;
                }
			    contentType = mp.getContentType();
			    if (contentType != null && contentType.toLowerCase().contains("enveloped-data")) {
				    return true;
                }
			    return false;
		    } catch (Exception e) {
			    logger.warn("Ignoring exception in isEncrypted ", e);
		    }

	    } else {
		    // Unlike isSigned, this branch is outside the try, so a null object throws a
		    // NullPointerException.
		    logger.trace("Wrong call pattern {}", object.getClass());
	    }

	    return false;
	}

	/**
	 * Determine if the object is compressed
	 * 
	 * @param object Object to inspect (CompressedContent or MimePart)
	 * @return boolean - true if compressed
	 */
	@Override
	public boolean isCompressed(Object object)
	{
	    if (object instanceof CompressedContent) {
		    CompressedContent cc = (CompressedContent)object;
		    String contentType = cc.getContentType();
		    if (contentType != null && contentType.toLowerCase().contains("compressed-data")) {
			    return true;
		    }
	    } else if (object instanceof MimePart) {
		    MimePart mp = (MimePart)object;
		    try {
			    // Same order as isEncrypted, raw header before the parsed type; a missing header
			    // gives false.
			    String contentType = mp.getHeader("Content-Type")[0];
			    if (contentType != null && contentType.toLowerCase().contains("compressed-data")) {
				    return true;
                }
			    contentType = mp.getContentType();
			    if (contentType != null && contentType.toLowerCase().contains("compressed-data")) {
				    return true;
                }
			    return false;
		    } catch (Exception e) {
			    logger.warn("Ignoring exception in isCompressed ", e);
		    }
	    } else {
		    // A null object throws a NullPointerException here, as in isEncrypted.
		    logger.trace("Wrong call pattern {}", object.getClass());
	    }

	    return false;
	}

	/**
	 * Decrypt a MimePart object.
	 *
	 * @param object A MimePart containg the encrypted data.
	 * @param id     The listener identitiy to use for decrypting.
	 * @return an object of type MimePart
	 */
	@Override
	public Object decrypt(Object object, Identity id) throws AXSecurityException
	{
	    MimePart mp = null;
	    if (object instanceof MimePart) {

		    try {
			    mp = (MimePart)object;

			    SMIMEEnvelopedParser p = null;

			    // Anything that is not a body part is cast to MimeMessage, so any other MimePart
			    // fails with ClassCastException, wrapped below.
			    if (mp instanceof MimeBodyPart) {
				    p = new SMIMEEnvelopedParser((MimeBodyPart)mp);
			    } else {
				    p = new SMIMEEnvelopedParser((MimeMessage)mp);
			    }

			    RecipientInformationStore recipients = p.getRecipientInfos();

			    X509Certificate cert = (X509Certificate)id.getEncryptionCertificate().getContents();
			    // The recipient is chosen by the issuer and serial number of the identity's
			    // encryption certificate; if none matches, recipient is null and the
			    // NullPointerException is wrapped below.
			    RecipientInformation recipient = recipients.get(
			        new JceKeyTransRecipientId(cert));
			    PrivateKey privateKey = id.getEncryptionKey().getPrivateKey();
			    // No JCA provider is set here, unlike the key-pair overload.
			    byte[] mimeData = recipient.getContent(new JceKeyTransEnvelopedRecipient(privateKey));

			    // The decrypted bytes are parsed as a full MIME entity, headers included.
			    mp = new MimeBodyPart(new ByteArrayInputStream(mimeData));
		    } catch (Exception e) {
			    throw new AXSecurityException(e);
		    }
	    } else {
		    throw new AXSecurityException("invalid object type: " + object.getClass().getName());                
	    }

	    return mp;
	}

	/**
	 * Decrypt a MimePart object.
	 *
	 * @param object A MimePart containing the encrypted data.
	 * @param pk     The key and certificate pair to use for decrypting.
	 * @return an object of type MimePart, or null if there is no recipient
	 */
	@Override
	public Object decrypt(Object object, PK pk) throws AXSecurityException
	{
	    MimePart mp = null;
	    if (object instanceof MimePart) {
		    try {
			    MimePart source = (MimePart)object;

			    SMIMEEnvelopedParser p = null;

			    if (source instanceof MimeBodyPart) {
				    p = new SMIMEEnvelopedParser((MimeBodyPart)source);
			    } else {
				    p = new SMIMEEnvelopedParser((MimeMessage)source);
			    }

			    RecipientInformationStore recipients = p.getRecipientInfos();
			    // The key carries no certificate, so each recipient is tried in turn until the key
			    // opens one; when none does, the failure for the last recipient is thrown.
			    Collection c = recipients.getRecipients();
			    Iterator it = c.iterator();
			    RecipientInformation recipient = null;
			    byte[] mimeData = null;
			    while (mimeData == null && it.hasNext()) {
				    recipient = (RecipientInformation) it.next();
				    try {
					    PrivateKey privateKey = pk.getPrivateKey();
					    mimeData = recipient.getContent(
					        new JceKeyTransEnvelopedRecipient(privateKey).setProvider("BCFIPS"));
				    } catch (CMSException e) {
					    if (!it.hasNext()) {
						    throw e;
					    }
				    }
			    }

			    // An envelope with no recipients leaves mp null, and null is returned rather than
			    // an exception.
			    if (mimeData != null) {
				    mp = new MimeBodyPart(new ByteArrayInputStream(mimeData));
			    }
		    } catch (Exception e) {
			    throw new AXSecurityException(e);
		    }
	    } else {
		    throw new AXSecurityException("invalid object type: " + object.getClass().getName());
	    }

	    return mp;
	}

	/**
	 * Get a PKCS7Util
	 *
	 * @return a PKCS7Util object
	 */
	@Override
	public PKCS7Util getPKCS7Util() throws AXSecurityException
	{
	    // A new helper is made on every call.
	    return new Pkcs7UtilImpl();
	}

}
