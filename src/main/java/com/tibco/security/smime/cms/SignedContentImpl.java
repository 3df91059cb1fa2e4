/*
 * Adapts an IAIK S/MIME SignedContent to the SignedContent interface, both for building signed
 * messages and for checking received ones. init must come first, because contentMode is read only
 * when a content setter builds the inner object. After that, sign attaches the certificate chain
 * and a signer, and output or getDataHandler emits the result. On the receiving side, verify
 * checks the signature, and getMessageDigest finds a signer by certificate and returns its digest.
 */
package com.tibco.security.smime.cms;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.excp.KeyUsageMismatchException;
import com.tibco.security.smime.SMIMEConstants;
import com.tibco.security.smime.SignedContent;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DigestInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.activation.DataHandler;
import javax.crypto.Cipher;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;

public class SignedContentImpl implements SignedContent
{
	/**
	 * Null until setContent, setDataHandler or an adopting call runs, and most methods dereference
	 * it without a check. sign wraps the resulting NullPointerException in AXSecurityException.
	 */
	iaik.smime.SignedContent signedContent = null;
	/**
	 * Compared with SMIMEConstants.IMPLICIT only when a new inner object is constructed. Changing
	 * it later does not alter an object that already exists.
	 */
	int contentMode;
	
	/**
	 * Filled by sign from the identity's chain, with index 0 taken as the signer's own
	 * certificate.
	 */
	X509Certificate signingCertificates[];

	@Override
	public void init (int mode) throws AXSecurityException {
		contentMode = mode;
	}

	@Override
	public void sign (Identity id, String algorithm) throws AXSecurityException {
	    sign(id, algorithm, null);
	}

	@Override
	public void sign (Identity id, String algorithm, java.lang.String padding) throws AXSecurityException {
	    if (id == null || algorithm == null) {
	        throw new AXSecurityException("Got an invalid input parameter, indentity or algorithm is null.");
	    }
	    try {
			if (id.getSigningKey() == null)
				throw new AXSecurityException("null signing key found");
			// The name is looked up before the certificate field is overwritten, so an unsupported
			// name leaves earlier state untouched.
			AlgorithmID digestAlgorithm = DigestAlgorithms.lookupAlgorithm(algorithm);
			
			Cert[] certificateChain = id.getSigningCertChain();
			// An empty chain makes the index-0 access below throw, and that is wrapped as
			// AXSecurityException.
			signingCertificates = new X509Certificate[certificateChain.length];
			for (int ctr = 0; ctr < certificateChain.length; ++ctr) {
				signingCertificates[ctr] = (X509Certificate) certificateChain[ctr].getContents();
			}
			// Only the first certificate's key usage is checked. The rest of the chain is attached
			// without this test.
			if (!CertUtils.canSign(signingCertificates[0])) {
		        throw new KeyUsageMismatchException();
			}
			PrivateKey signingkey = id.getSigningKey().getPrivateKey();
	
			signedContent.setCertificates (signingCertificates);
			
			// padding is null when the two-argument sign overload is used.
			signedContent.addSigner( signingkey, signingCertificates[0], digestAlgorithm, SmimeCrypto.rsaPssParams(padding, signingkey, digestAlgorithm) );
		}
		catch (AXSecurityException excp) {
			// Rethrown as is, so the generic handler below does not wrap it a second time.
			throw excp;
		}
	    catch (Exception e) {
            throw new AXSecurityException(e);
	    }
	}

	@Override
	public void setContent (Object content, String contentType) throws AXSecurityException {
		// Builds a fresh inner object, which discards any signers added before this call.
		signedContent = new iaik.smime.SignedContent(contentMode == SMIMEConstants.IMPLICIT);
		signedContent.setContent (content, contentType);
	}

	@Override
	public void setContent (Multipart mp) throws AXSecurityException {
		if (mp instanceof iaik.smime.SignedContent) {
		    // An existing IAIK signed object is adopted unchanged, keeping its own
		    // implicit/explicit choice regardless of contentMode.
		    signedContent = (iaik.smime.SignedContent)mp;
		} else {
			signedContent = new iaik.smime.SignedContent(contentMode == SMIMEConstants.IMPLICIT);
			signedContent.setContent(mp);	
		}
	}

	@Override
	public void setContentContentTransferEncoding (String contentTransferEncoding) {
		signedContent.setContentContentTransferEncoding (contentTransferEncoding);
	}
	
	@Override
	public DataHandler getDataHandler() throws AXSecurityException {
		return new DataHandler(getVendorSignedObject(), getContentType());
	}
	
	@Override
	public void setDataHandler(DataHandler dh) throws AXSecurityException {
		signedContent = new iaik.smime.SignedContent(contentMode == SMIMEConstants.IMPLICIT);
		signedContent.setDataHandler(dh);
	}

	@Override
	public void setContent (Object content) throws AXSecurityException {
		if (content instanceof iaik.smime.SignedContent) {
			signedContent = (iaik.smime.SignedContent) content;
		} else if (content instanceof Multipart) {
			setContent((Multipart) content);
		} else {
			// A null content argument fails both instanceof tests and then throws
			// NullPointerException on getClass.
			throw new AXSecurityException ("invalid object type: " + 
			                              content.getClass().getName());
		}
	}

	@Override
	public Cert[] getCertificates() throws AXSecurityException {
		Certificate[] certificates = 
			signedContent.getCertificates();
		// A null from the library becomes an empty array, so callers can always iterate.
		if (certificates == null) return new Cert[0];
		Cert[] tibcocerts = new Cert[certificates.length];
		for (int ii = 0; ii < certificates.length; ii++) {
			tibcocerts[ii] =
				CertFactory.createCert(certificates[ii]);
		}
		return tibcocerts;
	}

	@Override
	public Cert verify() throws AXSecurityException {
		try {
			// The library's verify returns the certificate of the signer it checked, and that
			// certificate is converted to a Cert.
			Certificate signerCert = signedContent.verify();
			return CertFactory.createCert(signerCert);

		} catch (Exception ex) {
			throw new AXSecurityException (ex);
		}
	}

	@Override
	public void verify(Cert verificationKey)
	     throws AXSecurityException {
		try {
			signedContent.verify(
				verificationKey.getCertificate().getPublicKey());
		} catch (SignatureException se) {
			throw new AXSecurityException (se);
		}
	}

	@Override
	public void output(OutputStream out, String contentTransferEncoding)
	     throws AXSecurityException, IOException {
		try {
			signedContent.writeTo(out);
		} catch (MessagingException msge) {
			throw new AXSecurityException (msge);
		}
	}

	@Override
	public String getContentType () {
		return signedContent.getContentType ();
	}

	@Override
	public Object getContent () throws AXSecurityException {
	    try
	    {
		    return signedContent.getContent ();
	    }
	    catch (Exception e)
	    {
            throw new AXSecurityException(e);
	    }
	}

	@Override
	public byte [] getMessageDigest(Cert signingCert)
	     throws AXSecurityException {
		try {
			SignerInfo [] signers = signedContent.getSignerInfos();

			if ( (signers == null) || (signers.length < 1) )
				throw new AXSecurityException(
				       "No SignerInfos found in signed "  + "content");

			// With no certificate given, verify is used to discover the signer, so an invalid
			// signature fails here.
			if (signingCert == null) {
				signingCert =
					CertFactory.createCert(
						 signedContent.verify());
			}
			SignerInfo si = null;

			IssuerAndSerialNumber ias =
				new IssuerAndSerialNumber(
				    (X509Certificate) signingCert.getCertificate());

			// Signers are matched by issuer and serial number, and the first match wins.
			for (int i = 0; i < signers.length; i++) {
				if (signers[i].getSignerIdentifier().equals(ias)) {
					si = signers[i];
					break;
				}
			}
			if (si == null)
				throw new AXSecurityException(
				       "Couldn't find SignerInfo in signed "
				          + "content");

			return messageDigestOf(si, signingCert);
		} catch (GeneralSecurityException gse) {
			throw new AXSecurityException(
			                       "Couldn't find Message Digest: " +
					gse.getMessage());
		}
	}

	/**
	 * Returns the signed messageDigest attribute when present. Otherwise it recovers the digest by
	 * RSA-decrypting the raw signature with the certificate's public key and parsing the
	 * DigestInfo inside.
	 */
	byte [] messageDigestOf(SignerInfo signer, Cert signingCert)
	     throws AXSecurityException {

		Attribute attr =
			signer.getSignedAttribute(ObjectID.messageDigest);

		if (attr != null) {
			// Only the first value of the attribute is read.
			byte [] md =
				(byte []) ((OCTET_STRING) attr.getValue()[0]).getValue();
			return md;
		}

		try {
			//need to try to decrypt signature, to get digest
			byte [] signature = signer.getSignatureValue();
			// The fallback supports only plain rsaEncryption signatures. Any other signature
			// algorithm is rejected.
			if (!signer.getSignatureAlgorithm().equals(AlgorithmID.rsaEncryption)) {
				throw new AXSecurityException(
					 "Error retrieving message digest: "
					     + "invalid signature algorithm: "
					     + signer.getSignatureAlgorithm().toString());
			}

			// Use provider Entrust explicitly to decrypt signature
			Cipher oCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");
			oCipher.init(Cipher.DECRYPT_MODE,
			             signingCert.getCertificate().getPublicKey());

			byte [] derEncoded = oCipher.doFinal(signature);

			// The decrypted block is a DER DigestInfo holding the digest algorithm and the digest
			// bytes.
			DigestInfo di = new DigestInfo(DerCoder.decode(derEncoded));

			byte [] md = di.getDigest();
			return md;

		} catch (AXSecurityException axse) {
			// Rethrown so its message is not prefixed again by the handler below.
			throw axse;
		} catch (Exception e) {
			throw new AXSecurityException(
			                       "Error retrieving message digest: " +
					e.getMessage());
        }
	}

	@Override
	public Object getVendorSignedObject () {
		return signedContent;
	}

	@Override
	public void setContentContentHeaders(Header[] contentContentHeaders) throws AXSecurityException {
        // Calls made before any content is set are ignored rather than failing.
        if (signedContent != null) {
        	signedContent.setContentContentHeaders(contentContentHeaders);
        }
	}


}
