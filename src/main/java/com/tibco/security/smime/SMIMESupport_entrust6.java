package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.smime.cms.SmimeCrypto;
import com.tibco.security.smime.cms.EncryptedContentImpl;
import com.tibco.security.smime.cms.CompressedContentImpl;
import com.tibco.security.smime.cms.SignedContentImpl;
import com.tibco.security.smime.vendor.SMimeProvider;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * S/MIME provider built on the Entrust (iaik) toolkit; content objects come from the cms package.
 */
public class SMIMESupport_entrust6 extends SMimeProvider
{

    /**
	 * List of contents types and their corresponding Entrust DataHandlers.
	 */
	public static final String[] dataHandlers = {
		    "multipart/signed",
				    "iaik.smime.signed_content",
				    "application/x-pkcs7-signature",
				    "iaik.smime.signed_content",
				    "application/x-pkcs7-mime",
				    "com.tibco.security.smime.compressed_data_entrust",
				    "application/x-pkcs10",
				    "iaik.smime.pkcs10_content",
				    "application/pkcs7-signature",
				    "iaik.smime.signed_content",
				    "application/pkcs7-mime",
				    "com.tibco.security.smime.compressed_data_entrust",
				    "application/pkcs10",
				    "iaik.smime.pkcs10_content"
	};

    static {
		//
		// force Entrust to use newer Content-Type names
		//
		iaik.smime.SMimeParameters.useNewContentTypes(true);
    }

    /**
     * Get the DataHandler for the given contentType
     */
    public final String getContentHandler(String contentType)
    {
	    // Same pair layout as the Bouncy Castle table: type at the even index, handler at the next
	    // one.
	    for (int i = 0; i < (dataHandlers.length / 2); ++i) {
	        if (dataHandlers[2 * i].equals(contentType))
	            return dataHandlers[2 * i + 1];
	    }
	    return null;
    }

    /**
     * Create a SignedContent object
     * 
     * @param contentType Type of content
     * @return SignedContent object
     */
    public SignedContent createSignedContent(int contentType)
		throws AXSecurityException
    {
	    SignedContent sc = new SignedContentImpl();
	    sc.init(contentType);
	    return sc;		
    }

    /**
     * Create a SignedContent object
     * 
     * @param content Content (as generated from this API)
     * @return SignedContent object
     */
    public SignedContent createSignedContent(Object content)
		throws AXSecurityException
    {
	    // Non-SignedContent input goes straight to setContent, which decides what it will accept.
	    if (content instanceof SignedContent)
	        return (SignedContent)content;
	    SignedContent sc = new SignedContentImpl();
	    sc.setContent(content);
	    return sc;		
    }

    /**
     * Create an EncryptedContent object ready to have content added
     * 
     * @return EncryptedContent object
     */
    public EncryptedContent createEncryptedContent() throws AXSecurityException
    {
	    return new EncryptedContentImpl();		
    }

    /**
     * Create an EncryptedContent object
     * 
     * @param object Object (EncryptedContent or MimeBodyPart)
     * @return EncryptedContent object
     */
    public EncryptedContent createEncryptedContent(Object object) throws AXSecurityException
    {
	    if (object instanceof EncryptedContent)
	        return (EncryptedContent)object;
	    EncryptedContent mc = new EncryptedContentImpl();
	    mc.init(object);
	    return mc;		
    }

    /**
     * Create a CompressedContent object ready for use
     * 
     * @return CompressedContent object
     */
    public CompressedContent createCompressedContent() throws AXSecurityException
    {
	    return new CompressedContentImpl();		
    }

    /**
     * Create a CompressedContent object
     * 
     * @param object Object (CompressedContent)
     * @return CompressedContent object
     */
    public CompressedContent createCompressedContent(Object object) throws AXSecurityException
    {
	    // Only an existing CompressedContent is accepted; any other object, null included, throws.
	    if (object instanceof CompressedContent)
	        return (CompressedContent)object;
        else
            throw new AXSecurityException("unrecognized object type: " + object.getClass().getName());
    }

    /** 
     * Create a MimeMultipart
     * 
     * @return The MimeMultipart Object 
     */
    public MimeMultipart createMultipart()
    { 
	    // Toolkit subclasses are returned so that its data handlers can process the parts.
	    return new iaik.smime.SMimeMultipart();		
    }

    /** 
     * Create a MimeMultipart
     * 
     * @param contentType Subtype of the multipart
     */
    public MimeMultipart createMultipart(String contentType)
    { 
	    return new iaik.smime.SMimeMultipart(contentType);		
    }

    /**
     * Create a MimeBodyPart.
     * 
     * @return MimeBodyPart
     */
    public MimeBodyPart createBodyPart()
    {
        return new iaik.smime.SMimeBodyPart();
    }

    /**
     * Create a MimeBodyPart. 
     * 
     * @param headers Headers
     * @param content Content          
     * @return MimeBodyPart
     */
    public MimeBodyPart createBodyPart(InternetHeaders headers, byte[] content)
		throws MessagingException
    {
        return new iaik.smime.SMimeBodyPart(headers, content);
    }

    /**
     * Determine if the object is signed
     * 
     * @param object Object to inspect (Entrust SignedContent or SignedContent)
     * @return boolean - true if signed
     */
    public boolean isSigned(Object object)
    {
	    // Only the Java type is checked, not the headers, so a plain MimePart always counts as not
	    // signed.
	    if (!(object instanceof iaik.smime.SignedContent) && 
	        !(object instanceof SignedContent))
	        return false;
	    return true;
    }

    /**
     * Determine if the object is encrypted
     * 
     * @param object Object to inspect (EncryptedContent)
     * @return boolean - true if encrypted
     */
    @Override
    public boolean isEncrypted(Object object)
    {
	    // Only the Java type is checked; raw MIME parts count as not encrypted.
	    if (!(object instanceof iaik.smime.EncryptedContent) && 
	        !(object instanceof EncryptedContent))
	        return false;
	    return true;
    }

    /**
     * Determine if the object is compressed
     * 
     * @param object Object to inspect (CompressedContent)
     * @return boolean - true if compressed
     */
    @Override
    public boolean isCompressed(Object object)
    {
        // Type check only, as in isSigned and isEncrypted.
        if (object instanceof CompressedContent)
            return true;
        return false;
    }

    /**
     * Decrypt an Entrust EncryptedContent object.
     * 
     * @param object An Entrust EncryptedContent containg the encrypted data.
     * @param id     The listener identitiy to use for decrypting.
     * @return the decrypted content
     */
    public Object decrypt(Object object, Identity id) throws AXSecurityException
    {
	    if (object instanceof iaik.smime.EncryptedContent)
	    {
	    	try {
				iaik.smime.EncryptedContent ec = (iaik.smime.EncryptedContent)object;    	
			    // The symmetric key is recovered for recipient index 0 only, so the identity must
			    // be the first recipient.
			    ec.decryptSymmetricKey(id.getEncryptionKey().getPrivateKey(), 0);
			    return ec.getContent();
	    	} catch (final Exception e) {
	    		throw new AXSecurityException(e);
	    	}
	    	
	    }
	    else
	    	throw new AXSecurityException("invalid object type: " + object.getClass().getName());
    }

    /**
     * Decrypt an Entrust EncryptedContent object.
     * 
     * @param object An Entrust EncryptedContent containing the encrypted data.
     * @param pk     The key and certificate pair to use for decrypting.
     * @return the decrypted content
     */
    public Object decrypt(Object object, PK pk) throws AXSecurityException
    {
        if (object instanceof iaik.smime.EncryptedContent)
        {
        	try {
				iaik.smime.EncryptedContent ec = (iaik.smime.EncryptedContent)object;
			    // Same as the identity overload: recipient index 0.
			    ec.decryptSymmetricKey(pk.getPrivateKey(), 0);
			    return ec.getContent();

        	} catch (final Exception e) {
        		throw new AXSecurityException(e);
        	}

        }
        else
        	throw new AXSecurityException("invalid object type: " + object.getClass().getName());
    }

    /**
     * Get a PKCS7Util
     * 
     * @return a PKCS7Util object
     */
    public PKCS7Util getPKCS7Util()  throws AXSecurityException
    {
	    // A new helper is made on every call.
	    return new SmimeCrypto();		
    }
}
