/*
 * Builds and reads S/MIME enveloped data. For encryption, setContent fills the plaintext part and
 * encrypt seals it for one or more recipient certificates. For decryption, init loads existing
 * enveloped data from a stream or MIME part, and decrypt opens it with an identity or a bare
 * private key. The instance shares its state across calls: contentPart holds the plaintext and
 * envelopedData holds the last sealed or loaded result. That result is what output,
 * getDataHandler, getContentType, getContent and every decrypt read, so init or encrypt must run
 * before any of them.
 */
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

public class SMIMEEncryptedContent implements EncryptedContent, SMIMEConstants {
	
	/**
	 * Stamped on every part that init loads, so the enveloped parser sees it as enveloped data
	 * whatever header it arrived with.
	 */
	private static final String CONTENT_TYPE =
        "application/pkcs7-mime; name=\"smime.p7m\"; smime-type=enveloped-data";
	
	/**
	 * Replaced at the start of each encrypt call before any use, so the instance made by the
	 * constructor is never used to generate.
	 */
	private SMIMEEnvelopedGenerator envelopedGenerator;
	/**
	 * Null until init or encrypt runs; every reader dereferences it, and in decrypt the resulting
	 * NullPointerException comes back wrapped in AXSecurityException.
	 */
	private SMIMEEnveloped envelopedData;
	/**
	 * Plaintext sealed by encrypt; setContent(SignedContent) can swap it for the caller's own
	 * signed part.
	 */
	private MimeBodyPart contentPart;
	/**
	 * Kept in a field, but only the encrypt call that builds it uses it.
	 */
	private OutputEncryptor contentEncryptor;
	
	public SMIMEEncryptedContent() {
		envelopedGenerator = new SMIMEEnvelopedGenerator();
		contentPart = new MimeBodyPart();
	}
	
	/**
	 * Accepts a raw stream or a MimePart; any other type fails the cast on the MimePart branch and
	 * is rethrown as AXSecurityException.
	 */
	public void init(Object encryptedObj) throws AXSecurityException {
		try {
			if (encryptedObj instanceof InputStream) {
				InputStream is = (InputStream) encryptedObj;
    			// Reads 16 KiB chunks until read returns -1, so the whole input is held in memory;
    			// the input stream itself is not closed here.
    			int length = 16 * 1024;
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			byte[] buf = new byte[length];
    			while (true){
    				int ret = is.read(buf);
    				if (ret < 0){
    					break;
    				}
    				baos.write(buf, 0, ret);
    			}
    			byte[] envelopedOut = baos.toByteArray();
    			baos.close();
    			MimePart mp = new MimeBodyPart();
    			mp.setContent(envelopedOut, CONTENT_TYPE);
    			// The header is set again after setContent so it is exactly CONTENT_TYPE.
    			mp.setHeader("Content-Type", CONTENT_TYPE);
    			envelopedData = new SMIMEEnveloped((MimeBodyPart) mp);
			} else {
			// The caller's part is changed in place: its Content-Type header is overwritten before
			// parsing.
			MimePart mp = (MimePart) encryptedObj;
			// ensure CONTENT_TYPE is set
			mp.setHeader("Content-Type", CONTENT_TYPE);
			if (mp instanceof MimeBodyPart){
				envelopedData = new SMIMEEnveloped((MimeBodyPart) mp);
			} else if (mp instanceof MimeMessage){
				envelopedData = new SMIMEEnveloped((MimeMessage) mp);
			} else {
				throw new AXSecurityException("Class cast exception occurred with object " + mp.getClass());
			}
			}
    	} catch (ClassCastException | MessagingException | CMSException | IOException ex) {
			throw new AXSecurityException(ex);
		}
	}
	
	/**
	 * Delegates with a one-element array, so both forms share the algorithm checks below.
	 */
	public Object encrypt(Cert recipientCert, int algorithm) throws AXSecurityException {
		return encrypt(new Cert[] { recipientCert }, algorithm);
	}

	/**
	 * Each Cert must hold an X509Certificate; otherwise the cast throws a ClassCastException,
	 * which is outside the try and reaches the caller unwrapped.
	 */
	public Object encrypt(Cert[] recipientCerts, int algorithm) throws AXSecurityException {
		X509Certificate[] x509Cert = new X509Certificate[recipientCerts.length];
		for (int i = 0; i < recipientCerts.length; i++) {
			// Each certificate becomes a recipient info below.
			x509Cert[i] = (X509Certificate) recipientCerts[i].getContents();
		}
		AlgorithmIdentifier encAlg = Pkcs7UtilImpl.buildEncryptionAlgorithm(algorithm);
		ASN1ObjectIdentifier symEncAlg;
		// The low seven bits select the content cipher. For example, 0x9E & 0x7f is 30, which
		// gives AES-128-CBC. The full value still goes to buildEncryptionAlgorithm for the key-transport
		// algorithm.
		int internalAlg = (algorithm & MASK_CLEAR);
		switch (internalAlg) {
		case DES3_EDE_CBC:
			symEncAlg = CMSAlgorithm.DES_EDE3_CBC;
			break;
		case AES_128_CBC:
			symEncAlg = CMSAlgorithm.AES128_CBC;
			break;
		case AES_192_CBC:
			symEncAlg = CMSAlgorithm.AES192_CBC;
			break;
		case AES_256_CBC:
			symEncAlg = CMSAlgorithm.AES256_CBC;
			break;
		// Rejection happens before any field changes, so envelopedData keeps the result of the
		// previous init or encrypt.
		default:
			throw new AXSecurityException("unsupported algorithm: " + internalAlg);
		}
		try {
			// A fresh generator on each call, so a later call encrypts only for its own
			// recipients and not for those of earlier calls.
			envelopedGenerator = new SMIMEEnvelopedGenerator();
			for (int i = 0; i < x509Cert.length; i++) {
				envelopedGenerator.addRecipientInfoGenerator(
		          new JceKeyTransRecipientInfoGenerator(x509Cert[i], encAlg).setProvider("BCFIPS"));
			}
			// The content key and IV come from the shared TIBCOSecurity random source.
			contentEncryptor = new 
			    JceCMSContentEncryptorBuilder(symEncAlg).setProvider("BCFIPS").setSecureRandom(TIBCOSecurity.getSecureRandom()).build();
		    // The sealed part is both returned and parsed back into envelopedData, so output,
		    // decrypt and the getters then work on what was just produced.
		    MimeBodyPart encryptedData = envelopedGenerator.generate(contentPart, contentEncryptor);
		    envelopedData = new SMIMEEnveloped(encryptedData);
		    return encryptedData;
	    } catch (SMIMEException | CMSException | CertificateEncodingException | IllegalArgumentException | MessagingException e) {
	    	throw new AXSecurityException(e);
	    }
	}

	public void setContent(Object plainObj, String contentType)
			throws AXSecurityException {
		try {
			// A stream is read fully into a byte array and stored with the given type; any other
			// object is handed to the part unchanged.
			if (plainObj instanceof InputStream) {
				InputStream is = (InputStream) plainObj;
    			int length = 16 * 1024;
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			byte[] buf = new byte[length];
    			while (true){
    				int ret = is.read(buf);
    				if (ret < 0){
    					break;
    				}
    				baos.write(buf, 0, ret);
    			}
    			byte[] plainBytes = baos.toByteArray();
    			baos.close();
    			contentPart.setContent(plainBytes, contentType);
			} else {
				contentPart.setContent(plainObj, contentType);
			}
			// Set after setContent so the header holds exactly the caller's contentType string.
			contentPart.setHeader("Content-Type", contentType);
		} catch (MessagingException | IOException e) {
			throw new AXSecurityException(e);
		}
	}

	public void setContent(Multipart contentMP) throws AXSecurityException {
	// This test fails only for null, so a null argument is ignored without error.
	if (contentMP instanceof Multipart){
		try {
			contentPart.setContent(contentMP);
		} catch (MessagingException e) {
			throw new AXSecurityException(e);
		}
	}
	}
	/**
	 * A MimeBodyPart becomes contentPart itself, not a copy, so a later encrypt seals the caller's
	 * object. A Multipart is set inside the existing part. A null vendor object throws
	 * NullPointerException from getClass.
	 */
	public void setContent(SignedContent argContent) throws AXSecurityException {
		Object signedObj = argContent.getVendorSignedObject();
		if (signedObj instanceof MimeBodyPart)
			contentPart = (MimeBodyPart) signedObj;
		else if (signedObj instanceof Multipart)
			setContent((Multipart) signedObj);
		else throw new AXSecurityException(
				signedObj.getClass().toString()
				+ " cannot be casted");
	}

	/**
	 * Returns the handler of the still-encrypted part, not of any decrypted content.
	 */
	public DataHandler getDataHandler() throws AXSecurityException {
		try {
			return envelopedData.getEncryptedContent()
				.getDataHandler();
		} catch (MessagingException e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Writes the enveloped part that encrypt or init has set. The second argument is ignored.
	 */
	public void output(OutputStream os, String mimeType)
		throws AXSecurityException, IOException {
		try {
			// writeTo writes the part's headers as well as its body.
			envelopedData.getEncryptedContent().writeTo(os);
		} catch (MessagingException e) {
			throw new AXSecurityException(e);
		}
	}


	/**
	 * Rejects a null identity or key up front, then chooses a path by whether the identity can
	 * give a certificate chain.
	 */
	public Object decrypt(Identity recipientId) throws AXSecurityException {
		try {
			Object decryptedObj = null;
			// first get encryption key, check is null
			if (recipientId == null || recipientId.getEncryptionKey() == null) {
				throw new AXSecurityException("No decryption keys presented");
			}
			// Only an AXSecurityException from getEncryptionCertChain picks the single-certificate
			// path; if the chain is available, the array version does the work.
			boolean hasHistoricChain = true;
			try {
				recipientId.getEncryptionCertChain();
			} catch (AXSecurityException e){
				hasHistoricChain = false;
			}
			
			if (hasHistoricChain) {
				return decrypt(new Identity[] { recipientId });	
			} else {
				MimePart mp = envelopedData.getEncryptedContent();
				SMIMEEnvelopedParser p;
				if (mp instanceof MimeBodyPart) {
					 p = new SMIMEEnvelopedParser((MimeBodyPart) mp);
				} else {
					p = new SMIMEEnvelopedParser((MimeMessage) mp);
				}
				RecipientInformationStore  recipients = p.getRecipientInfos();
				X509Certificate cert = (X509Certificate) recipientId
						.getEncryptionCertificate().getContents();
				// When no recipient info matches this certificate, the getContent call below fails
				// and is reported as AXSecurityException.
				RecipientInformation recipient = recipients
						.get(new JceKeyTransRecipientId(cert));
				PrivateKey key = recipientId.getEncryptionKey().getPrivateKey();
				
				// Unlike the other decrypt paths, this recipient does not name a provider, so the
				// default JCA lookup applies.
				byte[] recData = recipient.getContent(new JceKeyTransEnvelopedRecipient(
						key));
				decryptedObj = new MimeBodyPart(new ByteArrayInputStream(recData));
			}
			return decryptedObj;
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Tries each identity in order and keeps going after a match, so the last matching identity's
	 * result is returned. If none match, an AXSecurityException is thrown.
	 */
	public Object decrypt(Identity[] recipientIds) throws AXSecurityException {
		Object decryptedObj = null;
		try {
			// The parser is built before the argument check, so without init or encrypt the call
			// fails here first.
			MimePart mp = envelopedData.getEncryptedContent();
			SMIMEEnvelopedParser p;
			if (mp instanceof MimeBodyPart) {
				 p = new SMIMEEnvelopedParser((MimeBodyPart) mp);
			} else {
				p = new SMIMEEnvelopedParser((MimeMessage) mp);
			}
			RecipientInformation recipient = null;
			// first get encryption key, check is null
			if (recipientIds == null || recipientIds.length == 0) {
				throw new AXSecurityException("No decryption keys presented");
			}
			try {
    			for (int i = 0; i < recipientIds.length; i++) {
    				// The recipient infos are read again for each identity.
    				RecipientInformationStore recipients = p.getRecipientInfos();
    				// A null entry stops the whole loop, even after an earlier match. The outer
    				// catch then wraps this exception in a second AXSecurityException.
    				if (recipientIds[i] == null) {
    					throw new AXSecurityException("Error decrypting content -- no supplied decryption keys match");
    				}
    				X509Certificate cert = (X509Certificate) recipientIds[i]
    						.getEncryptionCertificate().getContents();
    				@SuppressWarnings("unchecked")
					Collection<RecipientInformation> c = recipients.getRecipients(new JceKeyTransRecipientId(cert));
    				Iterator<RecipientInformation> itr = c.iterator();
    				if (itr.hasNext()) {
    					// Example: if identities A and B both match, B's result overwrites A's and
    					// is returned.
    					PrivateKey key = recipientIds[i].getEncryptionKey().getPrivateKey();
    					recipient = itr.next();
    					if (recipient != null) {
        					byte[] recData = recipient.getContent(new JceKeyTransEnvelopedRecipient(
        							key).setProvider("BCFIPS"));
        					decryptedObj = new MimeBodyPart(new ByteArrayInputStream(recData));
    					}
    				}
    			}
			} catch (CMSException cmse) {
				throw new AXSecurityException(cmse);
			}
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
		// Reached when no identity's certificate matched any recipient info.
		if (decryptedObj == null) {
			throw new AXSecurityException("Error decrypting content -- no supplied decryption keys match");
		}
		return decryptedObj;
	}

	/**
	 * Tries the key on each recipient info in store order, with no certificate check, until one
	 * opens; when none does, the failure for the last one is thrown. A message with no recipients
	 * returns null.
	 */
	public Object decrypt(PK privEncKey) throws AXSecurityException {
		Object decryptedObj = null;
		try {
			MimePart mp = envelopedData.getEncryptedContent();
			SMIMEEnvelopedParser p;
			if (mp instanceof MimeBodyPart) {
				 p = new SMIMEEnvelopedParser((MimeBodyPart) mp);
			} else {
				p = new SMIMEEnvelopedParser((MimeMessage) mp);
			}
			RecipientInformationStore  recipients = p.getRecipientInfos();
			Iterator<RecipientInformation> itr = recipients.getRecipients().iterator();
			RecipientInformation recipient = null;
			// each recipient is tried until the key opens one
			while (decryptedObj == null && itr.hasNext()) {
				recipient = itr.next();
				
				// The same key is tried against every recipient, with no check against the
				// recipient identifier.
				PrivateKey key = privEncKey.getPrivateKey();
				try {
					byte[] recData = recipient.getContent(new JceKeyTransEnvelopedRecipient(
							key).setProvider("BCFIPS"));
					decryptedObj = new MimeBodyPart(new ByteArrayInputStream(recData));
				} catch (CMSException e) {
					// Example: with three recipients and a key that opens the second, the loop
					// stops after the second; with a key that opens none, the third's CMSException
					// is rethrown and then wrapped.
					if (!itr.hasNext()) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
		return decryptedObj;
	}


	/**
	 * Gives the type of the enveloped part: CONTENT_TYPE after init, or whatever the generator set
	 * after encrypt.
	 */
	public String getContentType() {
		String retType = null;
		try {
			retType = envelopedData.getEncryptedContent().getContentType();
		} catch (MessagingException e) {
			// Failures become unchecked because the method declares no exceptions.
			throw new RuntimeException(e);
		}
		return retType;
	}

	public Object getContent() {
		Object retObj = null;
			try {
				// This is the encrypted part's content; to get the plaintext, call decrypt.
				retObj = envelopedData.getEncryptedContent().getContent();
			} catch (IOException | MessagingException e) {
				throw new RuntimeException(e);
			}
		return retObj;	
	}
}
