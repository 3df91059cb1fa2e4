package com.tibco.security.smime.content;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.smime.EncryptedContent;
import com.tibco.security.smime.SMIMEConstants;
import com.tibco.security.smime.SignedContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedParser;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.operator.OutputEncryptor;

/*
 * This is a Bouncy Castle library based implementation class of EncryptedContent.
 */
public class SmimeEnvelopedContent implements EncryptedContent, SMIMEConstants {
    private SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
    private MimeBodyPart content = new MimeBodyPart();
    private OutputEncryptor encryptor;
    private SMIMEEnveloped envelope;

    private static final String CONTENT_TYPE = "application/pkcs7-mime; name=\"smime.p7m\"; smime-type=enveloped-data";

    /*
     * This implementation can only be used in decryption mode.
     *
     * Accepted input types:
     * - MimeBodyPart
     * - MimeMessage
     * - InputStream with the enveloped body of a MimeBodyPart in it, as the pkcs7-mime
     *   content handlers pass it
     *
     * Method throws AXSecurityException when called with any other type of object or
     * fails with other exception.
     */
    @Override
    public void init(Object obj) throws AXSecurityException {
	try {
	    MimePart mimePart = null;
	    if (obj instanceof InputStream) {
		// Treat supplied object as InputStream and read from it
		InputStream inputStream = (InputStream)obj;
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024]; // buffer size of 16KB
		int len;
		// read returns -1 only at end of stream, and a zero-length read just loops again. The
		// whole stream is held in memory before parsing.
		while ((len = inputStream.read(buffer)) >= 0) {
		   bufferStream.write(buffer, 0, len);
		}
		byte[] content = bufferStream.toByteArray();
		bufferStream.close();
		mimePart = new MimeBodyPart();
		// The raw bytes become the body of a new part. That part is then wrapped as the envelope,
		// so the stream must hold the enveloped body.
		mimePart.setContent(content, CONTENT_TYPE);
		// The header is set explicitly after setContent so the part carries the enveloped-data
		// Content-Type when SMIMEEnveloped parses it.
		mimePart.setHeader("Content-Type", CONTENT_TYPE);
		envelope = new SMIMEEnveloped((MimeBodyPart)mimePart);
	    } 
	    else {
		mimePart = (MimePart)obj;
		// The incoming header is overwritten with the enveloped-data type, so SMIMEEnveloped reads
		// the part as enveloped data whatever header it arrived with.
		mimePart.setHeader("Content-Type", CONTENT_TYPE);
		if (mimePart instanceof MimeBodyPart) {
		    envelope = new SMIMEEnveloped((MimeBodyPart)mimePart);
		} else if (mimePart instanceof MimeMessage) {
		    envelope = new SMIMEEnveloped((MimeMessage)mimePart);
		} else {
		    // Reached for a MimePart that is neither a body part nor a message. Objects that are
		    // not MimePart at all fail the cast above and are wrapped the same way.
		    throw new AXSecurityException("Class cast exception occurred with object " + mimePart.getClass());
		}
	    }
	} catch (ClassCastException|MessagingException|CMSException|IOException e) {
	    throw new AXSecurityException(e);
	}
    }

    @Override
    public Object encrypt(Cert recipientCert, int defaultEncryptionAlgorithm) throws AXSecurityException {
	Cert[] mailRecipients = new Cert[1];
	mailRecipients[0] = recipientCert;
	return encrypt(mailRecipients, defaultEncryptionAlgorithm);
    }

    /**
     * Envelope content and generate Mime message.
     * uses SMIMEEnvelopedGenerator
     *
     * @param recipientCerts the recipient certificates.
     *
     * @param defaultEncryptionAlgorithm the combined algorithm code; its
     * low seven bits select the content encryption:
     * 
     * 		AES128
     * 		AES192
     * 		AES256
     * 		3DES
     *
     * @exception com.tibco.security.AXSecurityException
     * if the content encryption algorithm is not supported or the
     * content cannot be enveloped.
     */
    @Override
    public Object encrypt(Cert[] recipientCerts, int defaultEncryptionAlgorithm ) throws AXSecurityException {
	X509Certificate[] c = new X509Certificate[recipientCerts.length];
	for ( int i = 0; i < recipientCerts.length; i++ ) {
	    c[i] = (X509Certificate)recipientCerts[i].getContents();
	}

	// The full code, not masked, is passed here to build the key transport algorithm for the
	// recipient info.
	AlgorithmIdentifier defaultEncryption = Pkcs7UtilImpl.buildEncryptionAlgorithm(defaultEncryptionAlgorithm);
	ASN1ObjectIdentifier contentEncryption = null;
	// Only the low seven bits pick the cipher, so higher bits in the code do not change it. For
	// example, 0x9E & 0x7f = 30, which selects AES128_CBC. Any value outside 30, 32, 34 and 21 is
	// rejected before any encryption work starts.
	int contentEncryptionAlgorithm = defaultEncryptionAlgorithm & MASK_CLEAR;
	switch (contentEncryptionAlgorithm) {
	case AES_128_CBC:
	    contentEncryption = CMSAlgorithm.AES128_CBC;
	    break;
	case AES_192_CBC:
	    contentEncryption = CMSAlgorithm.AES192_CBC;
	    break;
	case AES_256_CBC:
	    contentEncryption = CMSAlgorithm.AES256_CBC;
	    break;
	case DES3_EDE_CBC:
	    contentEncryption = CMSAlgorithm.DES_EDE3_CBC;
	    break;
	default:
	    throw new AXSecurityException("unsupported algorithm: " + contentEncryptionAlgorithm);
	}

	try {
	    // A fresh generator, so that recipients of an earlier call are not added again; then
	    // add each recipient cerificate.
	    generator = new SMIMEEnvelopedGenerator();
	    for ( int i = 0; i < c.length; i++ ) {
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(c[i], defaultEncryption).setProvider("BCFIPS"));
	    }

	    // Create OutputEncryptor
	    this.encryptor = new JceCMSContentEncryptorBuilder(contentEncryption).setProvider("BCFIPS").setSecureRandom(TIBCOSecurity.getSecureRandom()).build();
	    MimeBodyPart envelopedMessage = generator.generate(this.content, this.encryptor);
	    // The envelope is kept so that getDataHandler, getContentType, getContent and decrypt also
	    // work on this object after encrypt.
	    this.envelope = new SMIMEEnveloped(envelopedMessage);

	    return envelopedMessage;
	} catch (SMIMEException | CMSException | CertificateEncodingException | IllegalArgumentException | MessagingException e) {
	    throw new AXSecurityException(e);
	}
    }

    @Override
    public void setContent(Object obj, String mimeType) throws AXSecurityException {
	try {
	    if (obj instanceof InputStream) {
		InputStream inputStream = (InputStream)obj;
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024]; // buffer size of 16KB
		int len;
		while ((len = inputStream.read(buffer)) >= 0) {
		    bufferStream.write(buffer, 0, len);
		}
		// The stream is read to the end and kept as bytes, so the caller's stream is consumed by
		// this call.
		byte[] content = bufferStream.toByteArray();
		bufferStream.close();
		this.content.setContent(content, mimeType);
	    } else {
		this.content.setContent(obj, mimeType);
	    }
	    // The header is set after the body so the part's Content-Type always matches the supplied
	    // mimeType.
	    this.content.setHeader("Content-Type", mimeType);
	} catch (MessagingException|IOException e) {
	    throw new AXSecurityException(e);
	}
    }

    @Override
    public void setContent(Multipart multiPart) throws AXSecurityException {
	if (multiPart instanceof Multipart) {
	    try {
		this.content.setContent(multiPart);
	    } catch (MessagingException e) {
		throw new AXSecurityException(e);
	    }
	}
    }

    @Override
    public void setContent(SignedContent signedContent) throws AXSecurityException {
	Object signedObject = signedContent.getVendorSignedObject();
	if (signedObject instanceof MimeBodyPart) {
	    // The signed body part replaces the content object itself, so earlier setContent calls no
	    // longer apply.
	    this.content = (MimeBodyPart)signedObject;
	} else if (signedObject instanceof Multipart) {
	    setContent((Multipart)signedObject);
	} else {
	    throw new AXSecurityException(signedObject.getClass().toString() + " cannot be casted");
	}
    }

    @Override
    public DataHandler getDataHandler() throws AXSecurityException {
	MimePart part = null;
	try {
	    // Requires init or encrypt to have set the envelope first.
	    part = envelope.getEncryptedContent();
	    return part.getDataHandler();
	} catch (MessagingException e) {
	    throw new AXSecurityException(e);
	}
    }

    @Override
    public void output(OutputStream outputStream, String mimeType) throws AXSecurityException, IOException {
	try {
	    // Writes the enveloped part that encrypt or init has set; mimeType is not used.
	    this.envelope.getEncryptedContent().writeTo(outputStream);
	} catch (MessagingException e) {
	    throw new AXSecurityException(e);
	}
    }

    @Override
    public Object decrypt(Identity id) throws AXSecurityException {
	MimePart part = null;
	try {
	    // Both an identity and its encryption key are required before any chain or envelope work.
	    if (id == null || id.getEncryptionKey() == null) {
                throw new AXSecurityException("No decryption keys presented");
            }
		
	    // Check for certificate chain on supplied identity if available, otherwise just
	    // use certificate held there.
	    boolean hasKeyChain = false;
	    // A successful call means the identity has a chain, and decryption is handed to the array
	    // form. The exception is the signal to use the single certificate instead.
	    try {
		// Try to obtain cert chan from identity
		id.getEncryptionCertChain();
		hasKeyChain = true;
	    } catch (AXSecurityException se) {
		// Suppress error here - we revert back to using single certificate
	    }

	    // Certificates found in chain, revert back to key-chain implementation
	    if (hasKeyChain) {
		return decrypt(new Identity[] { id });
	    }

	    SMIMEEnvelopedParser deEnvServ = null;
	    MimePart mimePart = envelope.getEncryptedContent();
	    if ( mimePart instanceof MimeBodyPart )  {
		deEnvServ = new SMIMEEnvelopedParser((MimeBodyPart)mimePart);
	    } else {
		deEnvServ = new SMIMEEnvelopedParser((MimeMessage)mimePart);
	    }

	    // Extract receipid information
	    RecipientInformationStore recipInfos = deEnvServ.getRecipientInfos();

	    X509Certificate cert = (X509Certificate) id.getEncryptionCertificate().getContents();
	    // get returns null when no recipient matches this certificate. The call below then fails,
	    // and the outer catch wraps that failure in AXSecurityException.
	    RecipientInformation recipInfo = recipInfos.get(new JceKeyTransRecipientId(cert));
	    PrivateKey privateKey = id.getEncryptionKey().getPrivateKey();

	    byte[] decryptedContent = recipInfo.getContent(new JceKeyTransEnvelopedRecipient(privateKey));
	    part = new MimeBodyPart(new ByteArrayInputStream(decryptedContent));
	    return part;
	} catch (Exception e) {
	    throw new AXSecurityException(e);
	}
    }

    @Override
    public Object decrypt(Identity[] ids) throws AXSecurityException {
	MimeBodyPart part = null;
	try {
	    SMIMEEnvelopedParser deEnvServ = null;

	    MimePart mimePart = envelope.getEncryptedContent();
	    if (mimePart instanceof MimeBodyPart) 
		deEnvServ = new SMIMEEnvelopedParser((MimeBodyPart)mimePart);
	    else
		deEnvServ = new SMIMEEnvelopedParser((MimeMessage)mimePart);

	    // The envelope is parsed before this check, so a missing envelope fails first, even when
	    // no identities are given.
	    if (ids == null || ids.length == 0)
		throw new AXSecurityException("No decryption keys presented");
	    try {
		// Every identity is tried against the recipient list. An identity with no matching
		// recipient is passed over, and a later match replaces an earlier result. If none match,
		// an error is thrown below.
		for (int i=0; i < ids.length; i++) {
		    RecipientInformationStore recipInfos = deEnvServ.getRecipientInfos();

		    Identity id = ids[i];
		    if ( id != null) {
			X509Certificate cert =
			    (X509Certificate) id.getEncryptionCertificate().getContents();
			RecipientId recipId = new JceKeyTransRecipientId(cert);
			Collection<RecipientInformation> c = recipInfos.getRecipients(recipId);
			Iterator<RecipientInformation> it = c.iterator();

			if (it.hasNext()) {
			    PrivateKey privateKey = ids[i].getEncryptionKey().getPrivateKey();
			    RecipientInformation recipInfo = it.next();
			    if (recipInfo != null) {
				byte[] decryptedContent = recipInfo.getContent(new JceKeyTransEnvelopedRecipient(privateKey).setProvider("BCFIPS"));
				part = new MimeBodyPart(new ByteArrayInputStream(decryptedContent));
			    }
			}
		    } else {
			// A null entry ends the whole loop with an error, even if earlier identities already
			// decrypted the content.
			throw new AXSecurityException("Error decrypting content -- no supplied decryption keys match");
		    }

		}
	    } catch (CMSException e) {
		throw new AXSecurityException(e);
	    }
	} catch (Exception e) {
	    throw new AXSecurityException(e);
	}
	if (part == null) {
	    throw new AXSecurityException("Error decrypting content -- no supplied decryption keys match");
	}
	return part;
    }

    @Override
    public Object decrypt(PK pk) throws AXSecurityException {
	MimeBodyPart part = null;
	try {
	    SMIMEEnvelopedParser deEnvServ = null;

	    MimePart mimePart = envelope.getEncryptedContent();
	    if (mimePart instanceof MimeBodyPart) 
		deEnvServ = new SMIMEEnvelopedParser((MimeBodyPart)mimePart);
	    else
		deEnvServ = new SMIMEEnvelopedParser((MimeMessage)mimePart);

	    RecipientInformationStore recipInfos = deEnvServ.getRecipientInfos();
	    // Each recipient in the envelope is tried in turn with the supplied key until one opens;
	    // when none does, the failure for the last recipient is thrown.
	    Collection<RecipientInformation> c = recipInfos.getRecipients();
	    Iterator<RecipientInformation> it = c.iterator();

	    while (part == null && it.hasNext()) {
		RecipientInformation recipInfo = it.next();
		if (recipInfo != null) {
		    PrivateKey privateKey = pk.getPrivateKey();

		    try {
			byte[] decryptedContent = recipInfo.getContent(new JceKeyTransEnvelopedRecipient(privateKey).setProvider("BCFIPS"));
			part = new MimeBodyPart(new ByteArrayInputStream(decryptedContent));
		    } catch (CMSException e) {
			if (!it.hasNext()) {
			    throw e;
			}
		    }
		}
	    }
	} catch (Exception e) {
	    throw new AXSecurityException(e);
	}
	// Null when the envelope lists no recipients.
	return part;
    }

    @Override
    public String getContentType() {
	try {
	    MimePart part = envelope.getEncryptedContent();
	    return part.getContentType();
	} catch (MessagingException e) {
	    // Failures are rethrown unchecked because this method declares no checked exception.
	    throw new RuntimeException(e);
	}
    }

    @Override
    public Object getContent() {
	try {
	    // Returns the enveloped, still encrypted part's content, not the decrypted body.
	    MimePart part = envelope.getEncryptedContent();
	    return part.getContent();
	} catch (IOException | MessagingException e) {
	    throw new RuntimeException(e);
	}
    }
}
