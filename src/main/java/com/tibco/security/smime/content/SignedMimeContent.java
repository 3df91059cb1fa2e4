/*
 * Builds and checks S/MIME signatures over a MIME body part, using the Bouncy Castle classes with
 * the BCFIPS provider. For signing, callers fill the content part through setContent or
 * setDataHandler, choose the output form through init and then call sign. sign adds the identity's
 * signer and certificate chain to a shared generator and stores the result in signedMessage. For a
 * received message, setContent with a MimeMultipart or the first verify call parses the content
 * into signedMessage; verify, getCertificates and getMessageDigest then read its signer
 * information. getContent, getDataHandler, getContentType, getVendorSignedObject and output start
 * from signedMessage once it exists.
 */
package com.tibco.security.smime.content;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.excp.KeyUsageMismatchException;
import com.tibco.security.smime.SMIMEConstants;
import com.tibco.security.smime.SignedContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

public class SignedMimeContent implements SignedContent {

	/**
	 * The body part that gets signed, or that holds a received signature before parsing. It is
	 * created empty in the constructor and replaced outright when setContent receives a
	 * MimeBodyPart.
	 */
	private MimeBodyPart content;
	/**
	 * One generator for the object's whole life: each sign call adds another signer and
	 * certificate set to it, and nothing resets it.
	 */
	private SMIMESignedGenerator generator;
	/**
	 * The parsed or freshly generated signed message; null until sign, setContent with a
	 * MimeMultipart, or verify fills it.
	 */
	private SMIMESigned signedMessage;
        /**
         * Set only by init and read only by sign, to pick the output form.
         */
        private int mode;

	/**
	 * Filled by sign from the identity's chain, in chain order; only the first entry is checked,
	 * for signing key usage.
	 */
	private X509Certificate[] signerCertificates;

	public SignedMimeContent() {
		super();
		this.content = new MimeBodyPart();
		generator = new SMIMESignedGenerator();
	}

	/**
	 * Only stores the mode, so it has to be called before sign for the choice to take effect.
	 */
	public void init(int mode) throws AXSecurityException {
          this.mode = mode;
	}

	public void sign(Identity identity, String algorithm)
			throws AXSecurityException {
		// Delegates with no signing scheme, leaving the signature name to the requested algorithm
		// and the key type.
		sign(identity, algorithm, null);
	}

	public void sign(Identity identity, String algorithm, String signingScheme)
			throws AXSecurityException {
		try {

			if ((identity == null) || (algorithm == null)) {
				throw new AXSecurityException(
						"Got an invalid input parameter, indentity or algorithm is null.");
			}

			if (identity.getSigningKey() == null) {
				throw new AXSecurityException("null signing key found");
			}
                        // The chain is copied twice: the raw contents go to signerCertificates for
                        // the key-usage check, and the X509 forms go to certList for the
                        // certificate store and the signer's certificate. An empty chain fails at
                        // index 0 below with an array exception, which the final catch wraps in
                        // AXSecurityException.
                        Cert cert[] = identity.getSigningCertChain();
                        ArrayList<X509Certificate> certList = new ArrayList<>();
                        signerCertificates = new X509Certificate[cert.length];
                        for (int i = 0; i < cert.length; i++) {
                            signerCertificates[i] = (X509Certificate) cert[i].getContents();
                            certList.add(cert[i].getCertificate());
                        }
                        JcaCertStore jcaCertStore = new JcaCertStore(certList);

                        // the first certificate of the chain must allow signing
                        if (!(CertUtils.canSign(signerCertificates[0]))) {
                            throw new KeyUsageMismatchException();
                        }
                        // The private key is fetched separately; a signing key present without a
                        // private key behind it is a distinct error.
                        PrivateKey privateKey = identity.getSigningKey().getPrivateKey();
                        if (privateKey == null) {
                            throw new SMIMEException("Private key not found");
                        }
                        // The signed attributes are the S/MIME capabilities list plus the current
                        // time as signing time, so each signature records when it was made.
                        ASN1EncodableVector signedAttrs = Pkcs7UtilImpl.smimeCapabilities();
                        signedAttrs.add(
                                new Attribute(CMSAttributes.signingTime,
                                        new DERSet(new Time(new Date()))));
                        // The JCA name is resolved from signingScheme, the requested algorithm and
                        // the key type together, so one digest name can give different names for
                        // RSA and other keys.
                        String signatureAlgorithm = Pkcs7UtilImpl.signatureAlgorithmName(signingScheme, algorithm, privateKey);
                        // Add the SignerInfoGenerator
                        SignerInfoGenerator signerInfoGenerator
                                = new JcaSimpleSignerInfoGeneratorBuilder()
                                        .setProvider("BCFIPS")
                                        .setSignedAttributeGenerator(new AttributeTable(signedAttrs))
                                        .build(signatureAlgorithm, privateKey, certList.get(0));

                        this.generator.addSignerInfoGenerator(signerInfoGenerator);
                        // Adding the chain puts the certificates into the output, where verify()
                        // without arguments and getCertificates look them up by signer id.
                        this.generator.addCertificates(jcaCertStore);
                        // mode 1 produces an encapsulated signature, otherwise a multipart/signed one
                        if (mode == SMIMEConstants.IMPLICIT) {
                          // The encapsulated form is a single body part with the content inside
                          // the signature; the other form keeps the content readable beside a
                          // detached signature.
                          MimeBodyPart sigbp = this.generator.generateEncapsulated(this.content);
                          this.signedMessage = new SMIMESigned (sigbp);
                        }
                        else {
                          MimeMultipart sigmp = this.generator.generate(this.content);
                          this.signedMessage = new SMIMESigned(sigmp);
                        }
                } catch (AXSecurityException ae) {
			// Own errors pass through unchanged; every other failure, runtime ones included, is
			// wrapped.
			throw ae;
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}
	/**
	 * A SignedContent argument is unwrapped to its inner content, so passing one signed object to
	 * another signs its data, not its signature.
	 */
	public void setContent(Object obj, String contentType) throws AXSecurityException {
		try {
                        if (obj instanceof SignedContent) {
                          Object contentObj = ((SignedContent)obj).getContent();
			  content.setContent(contentObj, contentType);
                        }
                        else {
			  content.setContent(obj, contentType);
                        }
			// The explicit header makes the given type visible right away, because MimeBodyPart
			// reads Content-Type from its headers.
			content.setHeader("Content-Type", contentType);
		} catch (javax.mail.MessagingException ex) {
			throw new AXSecurityException(ex);
		}

	}

	public void setContent(javax.mail.Multipart mp) throws AXSecurityException {
		if (mp instanceof javax.mail.Multipart) {
			try {
				this.content.setContent(mp);
			} catch (javax.mail.MessagingException ex) {
				throw new AXSecurityException(ex);
			}
		} else {
			throw new AXSecurityException("invalid object type: "
					+ mp.getClass().getName());
		}
	}

	/**
	 * Dispatches on type. A MimeBodyPart replaces content and drops any headers set earlier, a
	 * MimeMultipart is taken as a received multipart/signed message and parsed at once, and any
	 * other Multipart is only stored.
	 */
	public void setContent(Object obj) throws AXSecurityException {
		if (obj instanceof MimeBodyPart) {
			this.content = (MimeBodyPart) obj;
		} else if (obj instanceof MimeMultipart) {
			try {
				this.content.setContent((MimeMultipart) obj);
                                // Parsing here readies signedMessage for verify and
                                // getCertificates; a multipart that is not a valid signed
                                // structure fails in this call.
                                this.signedMessage = new SMIMESigned((MimeMultipart) obj);
			} catch (javax.mail.MessagingException mex) {
				throw new AXSecurityException(mex);
                        } catch (CMSException cex) {
                                throw new AXSecurityException(cex);
                        }
		} else if (obj instanceof javax.mail.Multipart) {
			setContent((javax.mail.Multipart) obj);
		} else {
			throw new AXSecurityException("invalid object type: "
					+ obj.getClass().getName());
		}
	}

        /**
         * Sets the transfer encoding of the inner content, so it affects the signature only when
         * called before sign.
         */
        public void setContentContentTransferEncoding(String cte) {
          try {
            content.setHeader("Content-Transfer-Encoding", cte );
          } catch (MessagingException me) {
            throw new RuntimeException(me);
          }
        }

	/**
	 * Returns null until sign, setContent with a MimeMultipart, or verify has produced
	 * signedMessage. An encapsulated signature hands on its body part's own data handler.
	 */
	public DataHandler getDataHandler() throws AXSecurityException {
		DataHandler dh = null;
		if (this.signedMessage != null) {
			Object signed = this.getVendorSignedObject();
			try {
				// A multipart/signed result gets a new handler typed with the multipart's own
				// content type, boundary parameter included.
				dh = (signed instanceof MimeBodyPart) ? ((MimeBodyPart) signed).getDataHandler()
						: new DataHandler(signed, getContentType());
			} catch (javax.mail.MessagingException mex) {
				throw new AXSecurityException(mex);
			}
		}
		return dh;
	}

	/**
	 * Replaces the data of the content part without touching signedMessage.
	 */
	public void setDataHandler(DataHandler handler) throws AXSecurityException {
		try {
			this.content.setDataHandler(handler);
		} catch (javax.mail.MessagingException mex) {
			throw new AXSecurityException(mex);
		}
	}

	/**
	 * Collects, for each signer in turn, every certificate in the message that matches that
	 * signer's id, converted through BCFIPS. Other chain certificates are left out, and a
	 * certificate matched by two signers appears twice.
	 */
	@SuppressWarnings("rawtypes")
	public Cert[] getCertificates() throws AXSecurityException {
		List<Cert> certList = new ArrayList<Cert>();
		try {
			Store st = this.signedMessage.getCertificates();
			SignerInformationStore signersStore = this.signedMessage
					.getSignerInfos();
			Collection sinfo = signersStore.getSigners();
			for (Iterator iter = sinfo.iterator(); iter.hasNext();) {
				SignerInformation signer = (SignerInformation) iter.next();
                                Iterator certIt = st.getMatches(signer.getSID()).iterator();
                                for (; certIt.hasNext();) {
				    X509CertificateHolder holder = (X509CertificateHolder) certIt
							.next();
				    certList.add(CertFactory.createCert(new JcaX509CertificateConverter().setProvider("BCFIPS")
						.getCertificate(holder)));
                                }
			}
		} catch (java.security.cert.CertificateException ex) {
			throw new AXSecurityException(ex);
		}

		return certList.toArray(new Cert[0]);
	}

	/**
	 * Checks only the first signer, using a certificate carried inside the message. It returns
	 * that certificate when the signature holds and throws otherwise.
	 */
	public Cert verify() throws AXSecurityException {

		Cert verifiedCert = null;
		X509Certificate cert = null;
		try {

			// Lazy parse: content whose body comes back as a raw stream is parsed from the part
			// itself as an encapsulated signature, and a multipart is parsed as multipart/signed.
			if (signedMessage == null) {
				Object sobj = content.getContent();
				if (sobj instanceof InputStream) {
					signedMessage = new SMIMESigned(content);
                                } else if (sobj instanceof javax.mail.internet.MimeMultipart) {
					MimeMultipart multipart = (MimeMultipart) content.getContent();
					signedMessage = new SMIMESigned(multipart);
				} else {
					throw new AXSecurityException("Unexpected contents in  "
							+ (sobj.getClass()));
				}
			}
			Store st = signedMessage.getCertificates();
			SignerInformationStore signers = signedMessage.getSignerInfos();
			Iterator it = signers.getSigners().iterator();
			if (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
                                    Iterator certIt = st.getMatches(
						signer.getSID()).iterator();
				// When several certificates match, each one overwrites cert, so the last match is
				// the one used.
				while (certIt.hasNext()) {
					X509CertificateHolder certHolder = (X509CertificateHolder) certIt
							.next();
					cert = new JcaX509CertificateConverter()
							.getCertificate(certHolder);
				}
				if (cert != null) {
					if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BCFIPS").build(cert))) {
						verifiedCert = CertFactory.createCert(cert);
					} else {
						throw new AXSecurityException(
								"Signature verification failed");
					}
				} else {
					throw new AXSecurityException(
							"No Certificate found in signature");
				}
			} else {
				throw new AXSecurityException(
						"No SignerInformation found in signed content");
			}

		} catch (CMSException | CertificateException | OperatorCreationException
				| MessagingException | IOException | SMIMEException ex) {
			throw new AXSecurityException(ex);
		}

		return verifiedCert;

	}

	/**
	 * Checks the signature made by the given certificate, wherever that signer sits in the store,
	 * and returns normally on success.
	 */
	public void verify(Cert cert) throws AXSecurityException {
		try {

			// Same lazy parse as verify(), needed when the content was set as a body part.
			if (signedMessage == null) {
				Object sobj = content.getContent();
				if (sobj instanceof InputStream) {
					signedMessage = new SMIMESigned(content);
				} else if (sobj instanceof javax.mail.internet.MimeMultipart) {
					MimeMultipart multipart = (MimeMultipart) content.getContent();
					signedMessage = new SMIMESigned(multipart);
				} else {
					throw new AXSecurityException("Unexpected contents in  "
							+ (sobj.getClass()));
				}
			}


			X509Certificate certC = cert.getCertificate();
			// create a verifier based on the public key in the certificate

			JcaSignerId jcaid = new JcaSignerId(certC);
			// The signer is looked up by the id built from the supplied certificate, not from
			// certificates inside the message.
			SignerInformationStore signers = signedMessage.getSignerInfos();

			SignerInformation signer = signers.get(jcaid);

			// The public key comes from the supplied certificate, so the check is against the
			// caller's chosen signer.
			SignerInformationVerifier ver = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BCFIPS").build(certC);
			// A certificate that did not sign the message finds no signer and fails the same way.
			if (signer == null || !signer.verify(ver)) {
				throw new AXSecurityException(
						"Signature verification failed");
			}

		} catch (CMSException | OperatorCreationException | MessagingException
				| IOException | SMIMEException ex) {
			throw new AXSecurityException(ex);
		}
	}

	/**
	 * Writes the multipart/signed body, or the whole body part of an encapsulated signature. The
	 * encoding argument is not used.
	 */
	public void output(OutputStream out, String encoding) throws AXSecurityException, IOException {
		try {
			// The signed object is null before sign, verify or setContent with a MimeMultipart, so
			// output needs one of those first.
			Object signed = getVendorSignedObject();
			if (signed instanceof MimeBodyPart)
				((MimeBodyPart) signed).writeTo(out);
			else
				((MimeMultipart) signed).writeTo(out);

		} catch (javax.mail.MessagingException mex) {
			throw new AXSecurityException(mex);
		}
	}

	/**
	 * After signing or parsing, returns the content of the signed body part: the data as signed
	 * rather than the signature wrapper. Before that, it returns the content of the content part.
	 * Any exception is wrapped.
	 */
	public Object getContent() throws AXSecurityException {
		Object obj = null;
		try {
			if (this.signedMessage != null) {
				MimeBodyPart mbp = (MimeBodyPart) this.signedMessage
						.getContent();
				obj = mbp.getContent();
			} else {
				obj = this.content.getContent();

			}
		} catch (Exception ex) {
			throw new AXSecurityException(ex);
		}
		return obj;

	}

	/**
	 * Returns the signed result as the mail classes hold it: a MimeMultipart for a detached
	 * signature, a MimeBodyPart for an encapsulated one, and null before signedMessage exists.
	 */
	public Object getVendorSignedObject() {
		Object obj = null;

		if (this.signedMessage != null) {
			Object xobj = this.signedMessage.getContentWithSignature();
			if (xobj instanceof MimeMultipart) {
				obj = (MimeMultipart) xobj;

			} else if (xobj instanceof MimeBodyPart) {
				obj = (MimeBodyPart) xobj;
			} else {
				// Any other type is reported as a ClassCastException naming the class.
				throw new ClassCastException(xobj.getClass().toString());
			}

		}

		return obj;
	}

	/**
	 * Makes the same choice as getVendorSignedObject, but an unexpected type yields null instead
	 * of an exception, as does a missing signedMessage.
	 */
	public String getContentType() {
		String contentType = null;

		if (this.signedMessage != null) {
			Object xobj = this.signedMessage.getContentWithSignature();
			if (xobj instanceof MimeMultipart) {
				contentType = ((MimeMultipart) xobj).getContentType();

			} else if (xobj instanceof MimeBodyPart) {
				try {
					contentType = ((MimeBodyPart) xobj).getContentType();
				} catch (javax.mail.MessagingException mex) {
					throw new RuntimeException(mex);
				}
			}
		}
		return contentType;

	}

	/**
	 * Returns the content digest held by the signer information of the given certificate's signer,
	 * matched by the id built from that certificate.
	 */
	public byte[] getMessageDigest(Cert signer) throws AXSecurityException {
		byte[] contentDigest = null;
		try {
			X509Certificate certC = signer.getCertificate();

			JcaSignerId jcaid = new JcaSignerId(certC);
			SignerInformationStore signers = this.signedMessage.getSignerInfos();
			if (signers == null || signers.size() == 0) {
				throw new AXSecurityException("No SignerInfos found in signed content");
			}

			SignerInformation signer1 = signers.get(jcaid);

			if (signer1 == null) {
				throw new AXSecurityException("Couldn't find SignerInfo in signed content");
			}

			contentDigest = signer1.getContentDigest();
		} catch (Exception ex) {
			// This catch also takes the two errors thrown above, so they reach the caller wrapped
			// again in a new AXSecurityException.
			throw new AXSecurityException(ex);
		}
		return contentDigest;
	}

	/**
	 * Sets each header on the inner content part, replacing any with the same name; headers set
	 * after sign do not reach the signed result.
	 */
	public void setContentContentHeaders(Header[] headers) throws AXSecurityException {
		try {
			for (int i = 0; i < headers.length; i++) {
				this.content.setHeader(headers[i].getName(), headers[i].getValue());
			}
		} catch (MessagingException ex) {
			throw new AXSecurityException("Error while setting header "
					+ ex.getMessage());
		}
	}

}
