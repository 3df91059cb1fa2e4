package com.tibco.security.smime.content;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.smime.PKCS7Util;
import com.tibco.security.smime.SMIMEConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerId;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.slf4j.LoggerFactory;

public class Pkcs7UtilImpl implements PKCS7Util {
	/**
	 * Read once when the class loads, so changing the system property later has no effect. When
	 * set, it forces RSA-OAEP for every encryption, whatever the cipher code.
	 */
	private static final boolean useRsaOaep = Boolean
			.getBoolean("com.tibco.security.smime.UseRSAOAEP");

	/**
	 * Create a PKCS 7 encoded signature.
	 * <p>
	 * The algorithm is a digest algorithm name.
	 * If the scheme is "RSAPSS", the algorithm name used will be
	 * "<algorithm>withRSAandMGF1". If the scheme is null, the algorithm will be
	 * "<algorithm>with<key algorithm>". In all other cases, the algorithm will
	 * be "<algorithm>with<scheme>".
	 * </p>
	 * 
	 * @param data
	 *            The data that is to be signed.
	 * @param certs
	 *            The certificates that will be included in the signature
	 *            result.
	 * @param signingKey
	 *            Private key that will be used to sign.
	 * @param signingScheme
	 *            The scheme name the signature will be produced with. May be
	 *            null.
	 * @param algorithm
	 *            The digest algorithm the signature will be produced with.
	 * @return signature array of bytes.
	 * @exception AXSecurityException
	 */
	public byte[] signData(InputStream data, Cert[] certs, PK signingKey,
			String signingScheme, String algorithm) throws AXSecurityException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		signDataToStream(data, certs, signingKey, signingScheme, algorithm,
				out);
		return out.toByteArray();
	}

	/**
	 * Create a PKCS 7 encoded signature.
	 * <p>
	 * The algorithm is a digest algorithm name.
	 * If the scheme is "RSAPSS", the algorithm name used will be
	 * "<algorithm>withRSAandMGF1". If the scheme is null, the algorithm will be
	 * "<algorithm>with<key algorithm>". In all other cases, the algorithm will
	 * be "<algorithm>with<scheme>".
	 * </p>
	 * 
	 * @param data
	 *            The data that is to be signed.
	 * @param certs
	 *            The certificates that will be included in the signature
	 *            result.
	 * @param signingKey
	 *            Private key that will be used to sign.
	 * @param signingScheme
	 *            The scheme name the signature will be produced with. May be
	 *            null.
	 * @param algorithm
	 *            The digest algorithm the signature will be produced with.
	 * @param out
	 *            Where the signed output should be written.
	 * @exception AXSecurityException
	 */
	public void signDataToStream(InputStream data, Cert[] certs,
			PK signingKey, String signingScheme, String algorithm,
			OutputStream out) throws AXSecurityException {
		// Only data is checked for null here; certs and signingKey are dereferenced directly.
		if (data == null) {
			throw new AXSecurityException("no Data available to sign");
		}

		try {
			List<X509Certificate> certList = new ArrayList<X509Certificate>();
			for (int i = 0; i < certs.length; i++) {
				certList.add((X509Certificate) certs[i].getContents());
			}
			Store x509certStore = new JcaCertStore(certList);

			// Build the capabilities vector with a signing time attribute (not passed to the generator)
			ASN1EncodableVector smime = smimeCapabilities();
			smime.add(new Attribute(CMSAttributes.signingTime, new DERSet(
					new Time(new Date()))));

			String sigAlgName = signatureAlgorithmName(signingScheme, algorithm,
					(PrivateKey) signingKey.getContents());

			// The whole input is buffered in memory before signing.
			CMSTypedData content = new CMSProcessableByteArray(readFully(data));
			SignerInfoGenerator signerInfoGen = null;

			DigestCalculatorProvider provider = new JcaDigestCalculatorProviderBuilder().setProvider("BCFIPS").build();
			JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(provider);

			ContentSigner signer = new JcaContentSignerBuilder(sigAlgName)
					.setProvider("BCFIPS").build((PrivateKey) signingKey.getContents());

			// The first certificate is the signer certificate, so certs must be non-empty and
			// certs[0] must belong to signingKey. All of the certificates are embedded in the
			// output.
			signerInfoGen = builder.build(signer,certList.get(0));

			CMSSignedDataGenerator signedDataGen = new CMSSignedDataGenerator();

			signedDataGen.addSignerInfoGenerator(signerInfoGen);
			signedDataGen.addCertificates(x509certStore);
			// Generated without encapsulating the content, so the result is a detached signature.
			// Verification therefore needs the original content supplied separately.
			CMSSignedData encsigned = signedDataGen.generate(content);
			out.write(encsigned.getEncoded());

		} catch (CertificateEncodingException e) {
			throw new AXSecurityException(e);
		} catch (OperatorCreationException e) {
			throw new AXSecurityException(e);
		} catch (IOException e) {
			throw new AXSecurityException(e);
		} catch (CMSException e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Verify a DER-encoded signature on binary data.
	 * 
	 * @param signature
	 *            The signature to be verified.
	 * @param content
	 *            The content that was signed.
	 * @return Certificates that were used to verify.
	 * @exception AXSecurityException
	 */
	public Cert[] verify(InputStream signature, InputStream content) throws AXSecurityException {
		return verifyInternal(signature, content,null);
	}
	
	/**
	 * Verify a DER-encoded signature on binary data using the supplied
	 * certificate.
	 * 
	 * @param signature
	 *            The signature to be verified.
	 * @param content
	 *            The content that was signed.
	 * @param verificationCert
	 *            Certificate used for verification.
	 * @exception AXSecurityException
	 */
	public void verify(InputStream signature, InputStream content,
			Cert verificationCert) throws AXSecurityException {
		verifyInternal(signature, content, verificationCert);
	}

	/**
	 * Every SignerInfo must verify, otherwise the whole call fails; there is no partial success.
	 * The returned array holds one certificate per signer, in signer order. If the signed data has
	 * no signers, an empty array is returned. When verificationCert is given, it is used for every
	 * signer and the embedded certificates are ignored.
	 */
	protected Cert[] verifyInternal(InputStream signature, InputStream content,
			Cert verificationCert) throws AXSecurityException {
		// A missing signature is rejected early; the content stream is read as given.
		if (signature == null) {
			throw new AXSecurityException("no signature provided to verify");
		}
		List<X509Certificate> verificationCertList = new ArrayList<X509Certificate>();
		try {
			CMSSignedData sp = new CMSSignedData(new CMSProcessableByteArray(
					readFully(content)), signature);
			Store x509certStore = sp.getCertificates();
			SignerInformationStore sis = sp
					.getSignerInfos();
			Iterator it = sis.getSigners().iterator();
			while (it.hasNext()) {

				X509Certificate verificationX509Cert = null;
				SignerInformation currentSignerInfo = (SignerInformation) it.next();
				if(currentSignerInfo == null){
					throw new AXSecurityException("No SignerInfo in signed content");
				}
				
				if(verificationCert == null){
					// The certificate is looked up by the signer's SID among the certificates
					// embedded in the signature.
					Collection certColl = x509certStore.getMatches(currentSignerInfo.getSID());
					 					
					// If several embedded certificates match the SID, the last one returned by the
					// store is the one used.
					for (Iterator iterator = certColl.iterator(); iterator.hasNext();) {
						X509CertificateHolder certHolder = (X509CertificateHolder) iterator.next();
						verificationX509Cert = new JcaX509CertificateConverter().getCertificate(certHolder);
					}
					
					if(verificationX509Cert == null){
						throw new AXSecurityException("Couldn't find matching certificate in signed data");
					}
				}else{
					verificationX509Cert = verificationCert.getCertificate();
				}
				

				if (!currentSignerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BCFIPS").build(verificationX509Cert))) {
					throw new AXSecurityException("Signature's value did not match with signed data");
				}
				
				//signature verified with this certificate

				verificationCertList.add(verificationX509Cert);

			}
			Cert[] verificationCerts =  new Cert[ verificationCertList.size()];
			int i=0;
			for (Iterator iterator = verificationCertList.iterator(); iterator.hasNext();) {
				X509Certificate certificate = (X509Certificate)iterator.next();
				Cert cert = CertFactory.createCert(certificate);
				verificationCerts[i++]=cert;
				
			}
			return verificationCerts;
		} catch (CMSException e) {
			throw new AXSecurityException(e);
		} catch (OperatorCreationException e) {
			throw new AXSecurityException(e);
		} catch (CertificateException e) {
			throw new AXSecurityException(e);
		} catch (IOException e) {
			throw new AXSecurityException(e);
		}
	}
	
	/**
	 * Finds the SignerInfo whose issuer and serial match verificationCert, verifies it with that
	 * certificate, and only then returns the content digest recorded for that signer. It throws
	 * when the store is empty, no signer matches, or verification fails.
	 */
	public byte[] getSignedMessageDigest(InputStream signature,
			InputStream content, int digestAlgorithm, Cert verificationCert)
			throws AXSecurityException{
		CMSSignedData sp = null;
		SignerInformationStore sis  = null;
		byte[] digest = null;
		try {
			sp = new CMSSignedData(new CMSProcessableByteArray(readFully(signature)), content);
			sis = sp.getSignerInfos();
			if(sis == null || sis.size() == 0){
				throw new AXSecurityException("No SignerInformationStore found in signed content");
			}
			
			SignerInformation currentSignerInfo  = null;
			X509Certificate verificationX509Cert = null;

			verificationX509Cert = verificationCert.getCertificate();
			currentSignerInfo = sis.get(new JcaSignerId(verificationX509Cert));

			if(currentSignerInfo == null){
				throw new AXSecurityException("Couldn't find matching SignerInfo in signed content");
			}
			//verify the signer's signature with the given certificate
			if (!currentSignerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BCFIPS").build(verificationX509Cert))) {
				throw new AXSecurityException("SignerInfo verification failed.");
			}

			digest = currentSignerInfo.getContentDigest();

		} catch (CMSException e) {
			throw new AXSecurityException(e);
		} catch (IOException e) {
			throw new AXSecurityException(e);
		} catch (OperatorCreationException e) {
			throw new AXSecurityException(e);
		}
		
		return digest;
	}

	/**
	 * Create a PKCS 7 encoded S/MIME message
	 * 
	 * @param data
	 *            The data that is to be encrypted.
	 * @param certs
	 *            The certificates of the recipients, one recipient info for
	 *            each.
	 * @param cipher
	 *            Cipher code: the low seven bits select the content cipher,
	 *            the higher bits select the key transport parameters.
	 * @return encrypted array of bytes.
	 * @exception AXSecurityException
	 */
	public byte[] encrypt(InputStream data, Cert[] certs, PK pk,
			int cipher) throws AXSecurityException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encryptToStream(data, certs, pk, cipher, out);
		return out.toByteArray();
	}

	/**
	 * Create a PKCS 7 encoded S/MIME message
	 * 
	 * @param data
	 *            The data that is to be encrypted.
	 * @param certs
	 *            The certificates of the recipients, one recipient info for
	 *            each.
	 * @param cipher
	 *            Cipher code: the low seven bits select the content cipher,
	 *            the higher bits select the key transport parameters.
	 * @param out
	 *            Where the encrypted output should be written.
	 * @exception AXSecurityException
	 */
	public void encryptToStream(InputStream data, Cert[] certs,
			PK pk, int cipher, OutputStream out)
			throws AXSecurityException, IOException {
		X509Certificate[] x509Cert = new X509Certificate[certs.length];

		for (int i = 0; i < certs.length; i++) {
			x509Cert[i] = (X509Certificate) certs[i].getContents();
		}
		
		// This call must come before the masking on the next line, because the key transport
		// choice lives in bits above the low seven.
		AlgorithmIdentifier encAlgId = buildEncryptionAlgorithm(cipher);
		// From here on only the content cipher code remains. A high-bit value such as 0x180
		// becomes 0 and is then rejected as unsupported.
		cipher = cipher & SMIMEConstants.MASK_CLEAR;
		// Convert the TIBCO Security integer-based cipher
		// to an Object ID that comes from BouncyCastle
		ASN1ObjectIdentifier algorithm = null;
		// Maps the product cipher codes to CBC content ciphers; any other code is rejected before
		// encryption starts.
		switch (cipher) {
		case SMIMEConstants.DES3_EDE_CBC: // triple DES
			algorithm = CMSAlgorithm.DES_EDE3_CBC;
			break;
		case SMIMEConstants.AES_128_CBC: // AES-128
			algorithm = CMSAlgorithm.AES128_CBC;
			break;
		case SMIMEConstants.AES_256_CBC: // AES-256
			algorithm = CMSAlgorithm.AES256_CBC;
			break;
		case SMIMEConstants.AES_192_CBC: // AES-192
			algorithm = CMSAlgorithm.AES192_CBC;
			break;
		default:
			throw new AXSecurityException("unsupported algorithm: " + cipher);
		}

		try {
			CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();

			// One recipient info is generated for each certificate.
			for (int i = 0; i < x509Cert.length; i++) {
				edGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
						x509Cert[i], encAlgId)
						.setProvider("BCFIPS"));
			}

			JceCMSContentEncryptorBuilder contentEncGen = null;

			contentEncGen = new JceCMSContentEncryptorBuilder(algorithm);
			contentEncGen.setProvider("BCFIPS");
			contentEncGen.setSecureRandom(TIBCOSecurity.getSecureRandom());

			CMSEnvelopedData ed = edGen.generate(
					new CMSProcessableByteArray(readFully(data)),
					contentEncGen.build());

			out.write(ed.getEncoded());
		} catch (CMSException e) {
			throw new AXSecurityException(e);
		} catch (CertificateEncodingException e) {
			throw new AXSecurityException(e);
		} catch (IllegalArgumentException e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Decodes a secure S/MIME encoded message that is stored on the InputStream
	 * called encrypted.The results are sent to a byte array
	 * 
	 * 
	 * @return The decrypted content.
	 * @param encrypted
	 *            An InputStream that contains the encrypted version of the
	 *            message
	 * @param identity
	 *            An identity object that contains the private key necessary for
	 *            decoding messages sent to you by an encoder.
	 * @exception AXSecurityException
	 * @exception IOException
	 */
	public byte[] decrypt(InputStream encrypted, Identity identity)
			throws AXSecurityException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		decryptToStream(encrypted, identity, out);
		return out.toByteArray();
	}

	/**
	 * Decodes a secure S/MIME encoded message that is stored on the InputStream
	 * called encrypted. The results are sent to an OutputStream
	 * 
	 * 
	 * @param encrypted
	 *            An InputStream that contains the encrypted version of the
	 *            message
	 * @param identity
	 *            An identity object that contains the private key necessary for
	 *            decoding messages sent to you by an encoder.
	 * @param out
	 *            Where the decrypted result should be written to.
	 * @exception AXSecurityException
	 * @exception IOException
	 */
	public void decryptToStream(InputStream encrypted, Identity identity,
			OutputStream out) throws AXSecurityException, IOException {
		try {
			// The whole envelope is read into memory before parsing.
			CMSEnvelopedData ed = new CMSEnvelopedData(readFully(encrypted));

			RecipientInformationStore recipients = ed.getRecipientInfos();
			X509Certificate x509Cert = (X509Certificate) identity
					.getEncryptionCertificate().getContents();

			// Recipients are matched by the issuer and serial of the identity's encryption
			// certificate.
			Collection<RecipientInformation> c = recipients
					.getRecipients(new JceKeyTransRecipientId(x509Cert));
			Iterator<RecipientInformation> it = c.iterator();

			// Only the first matching recipient is decrypted. If none matches, nothing is written
			// and no exception is thrown.
			if (it.hasNext()) {
				RecipientInformation recipient = it.next();

				PK key = identity.getEncryptionKey();

				byte[] content = recipient
						.getContent(new JceKeyTransEnvelopedRecipient(
								key.getPrivateKey())
								.setProvider("BCFIPS"));
				out.write(content);
			}
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Chooses a buffer size for a message of the given size.
	 * 
	 * @param messageSize
	 *            Size of message to be SMIME encoded.
	 * @return the buffer size for that message size.
	 */
	int getBufferSize(int messageSize) {
		// Picks a size from the message length in bytes. For example, 4,000,000 gives 16192,
		// 10,000,000 gives 65536, and 30,000,000 gives 256000. Sizes of 3,000,000 or less,
		// including zero and negative values, get 8096. Each range includes its upper bound.
		int bufferSize = 8096;
		if (messageSize > 3000000 && messageSize <= 5000000) {
			bufferSize = 16192;
		} else if (messageSize > 5000000 && messageSize <= 25000000) {
			bufferSize = 65536;
		} else if (messageSize > 25000000) {
			bufferSize = 256000;
		}
		return bufferSize;
	}

	/**
	 * Builds the JCA signature name from a digest name. For example, SHA256 with an RSA key and a
	 * null scheme gives "SHA256withRSA". With "RSAPSS" it gives "SHA256withRSAandMGF1", but only
	 * for RSA keys; other key types log a warning and get the name of a null scheme. Any other
	 * scheme is appended as it is, e.g. "SHA256withECDSA".
	 */
	static String signatureAlgorithmName(String signingScheme,
			String algorithm, Key signingKey) throws AXSecurityException {
		if ("RSAPSS".equals(signingScheme)) {
			if ("RSA".equalsIgnoreCase(signingKey.getAlgorithm())) {
				return algorithm
						+ "withRSAandMGF1";
			} else {
				LoggerFactory.getLogger(Pkcs7UtilImpl.class).warn(
						"ignoring {} value for {} type", signingScheme,
						signingKey.getAlgorithm());
				return signatureAlgorithmName(null, algorithm, signingKey);
			}
		} else if (signingScheme == null) {
			return algorithm + "with"
					+ signingKey.getAlgorithm();
		} else {
			return algorithm + "with"
					+ signingScheme;
		}
	}

	/**
	 * Advertises AES-128, AES-192 and AES-256 CBC, in that order of preference.
	 */
	static ASN1EncodableVector smimeCapabilities() {
		ASN1EncodableVector attr = new ASN1EncodableVector();
		SMIMECapabilityVector caps = new SMIMECapabilityVector();

		caps.addCapability(SMIMECapability.aES128_CBC);
		caps.addCapability(SMIMECapability.aES192_CBC);
		caps.addCapability(SMIMECapability.aES256_CBC);

		attr.add(new SMIMECapabilitiesAttribute(caps));
		return attr;
	}

	/**
	 * Builds the RSA key transport identifier from the high bits of the cipher code; the low seven
	 * bits are read separately in encryptToStream. OAEP is used when the UseRSAOAEP property is
	 * set or any bit in 0xF80 is set; otherwise PKCS#1 v1.5 rsaEncryption is used. The OAEP hash
	 * is chosen by the highest hash bit present: 0x200 gives SHA-512, then 0x100 gives SHA-384,
	 * then 0x80 gives SHA-256, and SHA-1 when none is set. For example, 286 (0x11E) gives OAEP
	 * with SHA-384, and 286 & 127 = 30 selects AES-128 for the content.
	 */
	public static AlgorithmIdentifier buildEncryptionAlgorithm(int cipher)
			throws AXSecurityException {
		// Any flag bit in 0xF80 selects RSA-OAEP; 0x80/0x100/0x200 pick the OAEP hash
		return buildAlgorithmIdentifier(
				(useRsaOaep || (cipher & 0xF80) != 0) ? PKCSObjectIdentifiers.id_RSAES_OAEP
						: PKCSObjectIdentifiers.rsaEncryption,
				((cipher & SMIMEConstants.MASK_SHA512) != 0) ? NISTObjectIdentifiers.id_sha512
						: ((cipher & SMIMEConstants.MASK_SHA384) != 0) ? NISTObjectIdentifiers.id_sha384
								: ((cipher & SMIMEConstants.MASK_SHA256) != 0) ? NISTObjectIdentifiers.id_sha256
										: OIWObjectIdentifiers.idSHA1,
				(cipher & SMIMEConstants.MASK_RANDOM_PSOURCE) != 0);
	}

	/**
	 * OAEP carries RSAESOAEPparams with the chosen hash and the default mask generation and P
	 * source; rsaEncryption carries a DER NULL instead. The hash OID is ignored unless algoId is
	 * OAEP.
	 */
	private static AlgorithmIdentifier buildAlgorithmIdentifier(
			ASN1ObjectIdentifier algoId, ASN1ObjectIdentifier hashAlgorithmOID,
			boolean randomPSource) throws AXSecurityException {
		ASN1Encodable params = PKCSObjectIdentifiers.id_RSAES_OAEP.equals(algoId) ? new RSAESOAEPparams(
				new AlgorithmIdentifier(hashAlgorithmOID, DERNull.INSTANCE),
				RSAESOAEPparams.DEFAULT_MASK_GEN_FUNCTION,
				RSAESOAEPparams.DEFAULT_P_SOURCE_ALGORITHM)
				: DERNull.INSTANCE;
		return new AlgorithmIdentifier(algoId, params);
	}

	@SuppressWarnings("unused")
	private static byte[] generateRandomBytes(ASN1ObjectIdentifier algoId)
			throws AXSecurityException {
		byte[] buff = new byte[64];
		TIBCOSecurity.getSecureRandom().nextBytes(buff);
		return buff;
	}

	/**
	 * Returns the first part whose content type is exactly "text/plain". A type with parameters,
	 * such as a charset, does not match. Returns null when no part matches. The argument must be a
	 * MimeMultipart.
	 */
	protected BodyPart findTextBodyPart(Object bodyobject)
			throws AXSecurityException {

		MimeMultipart mp;
		try {
			mp = (MimeMultipart) bodyobject;

			// get the count of the parts in the multipart
			int n = mp.getCount();

			// loop thru it looking for the text part
			for (int i = 0; i < n; i++) {
				BodyPart part = mp.getBodyPart(i);
				String contenttype = part.getContentType();
				if (contenttype.equals("text/plain")) {
					return part;
				}
			}
		} catch (MessagingException e) {
			throw new AXSecurityException(e);
		}
		return null;
	}
	
	 /**
	  * Reads until end of stream and returns everything read; an empty stream gives an empty
	  * array. The stream is not closed here.
	  */
	 public byte[] readFully(InputStream is) throws IOException {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        int read = 0;
	        byte[] buff = new byte[16*1024];
	        while (true) {
	            read = is.read(buff);
	            if (read < 0)
	                break;
	            baos.write(buff, 0, read);
	        }
	        
	        return baos.toByteArray();
	    }
}
