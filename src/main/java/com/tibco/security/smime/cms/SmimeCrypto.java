/*
 * Implements PKCS7Util's S/MIME operations on top of the IAIK CMS and S/MIME classes. Signing
 * wraps the content in an explicit SMimeSigned object and adds one SignerInfo built from the first
 * certificate. Verification and digest retrieval share parseSignedData, which drains the content
 * so digests are computed before the signature is decoded. Encryption maps an integer flag word to
 * a content cipher, and through keyWrapAlgorithm to either plain RSA or RSAES-OAEP key transport.
 * Decryption streams plaintext out through a buffer sized by bufferSizeFor. The byte-array
 * variants write into a ByteArrayOutputStream and return its contents.
 */
package com.tibco.security.smime.cms;

import com.entrust.toolkit.security.spec.RSAOAEPParameterSpec;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.smime.PKCS7Util;
import com.tibco.security.smime.SMIMEConstants;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.DigestInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.smime.SMimeEncrypted;
import iaik.smime.SMimeSigned;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.interfaces.DSAPublicKey;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.Cipher;

import org.slf4j.LoggerFactory;

/**
 * The only state is useRsaOaep, read once from a system property when the class loads. When that
 * property is true, OAEP is applied to every encryption whatever bits the caller passes.
 */
public class SmimeCrypto implements PKCS7Util {
	// UseRSAOAEP forces the RSAES-OAEP algorithm ID for key encipherment
	private static final boolean useRsaOaep = Boolean.getBoolean("com.tibco.security.smime.UseRSAOAEP");

	/*
	 * Signs specified content data using specified certificates, private key,
	 * keyAlgorithm, and digestAlgorithm; returns byte[] containing
	 * PKCS7-encoded signature.
	 */
	@Override
	public byte[] signData(InputStream content, Cert[] signerCerts, PK signerKey, String keyAlgorithm, String digestAlgorithm) throws AXSecurityException {
		ByteArrayOutputStream memOut = new ByteArrayOutputStream();
		signDataToStream(content, signerCerts, signerKey, keyAlgorithm, digestAlgorithm, memOut);
		return memOut.toByteArray();
	}

	/*
	 * Signs specified content data using specified certificates, private key,
	 * keyAlgorithm, and digestAlgorithm; writes the PKCS7-encoded signature
	 * to the given output stream.
	 */
	@Override
	public void signDataToStream(InputStream content, Cert[] signerCerts, PK signerKey, String keyAlgorithm, String digestAlgorithm, OutputStream os) throws AXSecurityException {
		if (content == null) {
			throw new AXSecurityException("no Data available to sign");
		}
		try {
			// Create the explicitly signed S/MIME object
			SMimeSigned sgen = new SMimeSigned(content, SMimeSigned.EXPLICIT);

			//Set the certificate chain
			X509Certificate[] certChain = new X509Certificate[signerCerts.length];
			// Every certificate passed in is embedded in the signature. Each Cert must hold an
			// IAIK X509Certificate as its contents, or the cast fails.
			for (int i = 0; i < signerCerts.length; i++)
				certChain[i] = (X509Certificate) signerCerts[i].getContents();
			sgen.setCertificates(certChain);

			AlgorithmID digestAlgID = DigestAlgorithms.lookupAlgorithm(digestAlgorithm);
			if (digestAlgorithm.equalsIgnoreCase ("MD5") && keyAlgorithm.equalsIgnoreCase("DSA"))
				throw new AXSecurityException("DSA with MD5 is not supported");

			AlgorithmID algo;
			if (keyAlgorithm.equalsIgnoreCase("RSA"))
			{
				algo = AlgorithmID.rsaEncryption;
			}
			else if (keyAlgorithm.equalsIgnoreCase("DSA"))
			{
				algo = AlgorithmID.dsa;
			}
			else
				throw new AXSecurityException("unrecognized signature algorithm " + keyAlgorithm);

			// signerCerts[0] is taken as the signer, so callers must put the signer's own
			// certificate first and the key passed must match it. An empty array fails at this
			// point.
			SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber((X509Certificate) signerCerts[0].getContents()), digestAlgID, algo, (PrivateKey) signerKey.getContents());
			sgen.addSignerInfo(signerInfo);

			// read the content through so the digest is computed before writing

			InputStream signedContent = sgen.getInputStream();
			// available() reports only the bytes readable without blocking, so the buffer size is
			// an estimate, not the true content length.
			byte[] buffer = new byte[bufferSizeFor(signedContent.available())];
			int bytesRead;
			while ((bytesRead = signedContent.read(buffer)) > 0)
				;
			sgen.writeTo(os, bytesRead);
		}
		catch (NoSuchAlgorithmException ex) {
			throw new AXSecurityException(ex);
		}
		catch (IOException ex) {
			throw new AXSecurityException(ex);
		}
	}

	/*
	 * Verifies an S/MIME ContentInfo structure given as an input stream and
	 * returns all signer certs; returns null if no signer cert found.
	 */
	@Override
	public Cert[] verify(InputStream signedBlob, InputStream content) throws AXSecurityException {
		return verifySignature(signedBlob, content, null);
	}

	@Override
	public void verify(InputStream signedBlob, InputStream content, Cert verificationCert) throws AXSecurityException {
		verifySignature(signedBlob, content, verificationCert);
	}

	/**
	 * Shared by both verify overloads. With no verificationCert, any signer certificate contained
	 * in the message is accepted. With one, the signature must verify against that certificate's
	 * public key.
	 */
	Cert[] verifySignature(InputStream signedBlob, InputStream content, Cert verificationCert) throws AXSecurityException {
		if (signedBlob == null) {
			throw new AXSecurityException("no signature provided to verify");
		}
		try
		{
			int totalLength = 0;
			// A null content means the signature is expected to be IMPLICIT, with the content
			// inside the blob. parseSignedData enforces this.
			if (content != null)
				totalLength = content.available();
			SMimeSigned sdata = parseSignedData(content, signedBlob, totalLength);
			SignerInfo[] signerInfos = sdata.getSignerInfos();
			if ((signerInfos == null) || (signerInfos.length < 1))
				throw new AXSecurityException("This SignedData object contains no signatures");

			X509Certificate firstSigner = null;
			try
			{
				// The no-argument verify checks the signature against the certificates in the
				// message and returns the signer's certificate. That certificate then selects the
				// SignerInfo whose chain is built.
				if (verificationCert == null) {
					firstSigner = sdata.verify();
				} else {
					sdata.verify(verificationCert.getCertificate().getPublicKey());
				}
			}
			catch (SignatureException ex)
			{
				throw new AXSecurityException(ex);
			}

			// need to match certificate/publickey to signerIdentifier to get proper SignerInfo
			SignerInfo signerInfo = null;
			X509Certificate cert = null;
			if (verificationCert == null) {
				cert = firstSigner;
			} else {
				cert = (X509Certificate) verificationCert.getCertificate();
			}

			// The first SignerInfo whose identifier names the chosen certificate is used as the
			// start of the returned chain.
			for (int i = 0; i < signerInfos.length; i++)
			{
				if (signerInfos[i].getSignerIdentifier().identifiesCert(cert))
				{
					signerInfo = signerInfos[i];
					break;
				}
			}

			return getSignerCertificates(sdata, signerInfo);
		}
		catch (IOException ex)
		{
			throw new AXSecurityException(ex);
		}
	}

	@Override
	public byte[] getSignedMessageDigest(InputStream content,
		InputStream signedBlob,
		int contentLength,
		Cert signerCert)
		throws AXSecurityException
	{
		return computeSignedDigest(content, signedBlob, contentLength, signerCert, null);
	}

	/**
	 * Returns the signed digest for the SignerInfo that identifies signerCert. Any failure,
	 * including a missing signer, is wrapped in a single "Error retrieving message digest"
	 * exception.
	 */
	public byte[] computeSignedDigest(InputStream content,
		InputStream signedBlob,
		int contentLength,
		Cert signerCert,
		ByteArrayOutputStream contentBuffer)
		throws AXSecurityException
	{
		SignedDataStream sdata;
		try {
			sdata = parseSignedData(content, signedBlob, contentLength);
			SignerInfo[] signerInfos = sdata.getSignerInfos();
			if ((signerInfos == null) || (signerInfos.length < 1)) {
				throw new AXSecurityException("This SignedData object contains no signatures");
			}
			// need to match certificate/publickey to signerIdentifier to get proper SignerInfo
			SignerInfo signerInfo = null;
			for (int i = 0; i < signerInfos.length; i++) {
				if (signerInfos[i].getSignerIdentifier().identifiesCert((X509Certificate) signerCert.getCertificate())) {
					signerInfo = signerInfos[i];
					break;
				}
			}
			if (signerInfo == null)
				throw new AXSecurityException("Couldn't find SignerInfo in signed content");

			byte[] signedDigest = null;

			// getSignedDigest throws CMSException when the SignerInfo cannot provide the digest.
			// That case drops through to decrypting the signature value.
			try {
				// Try to retrieve the signed digest from the SignerInfo
				signedDigest = signerInfo.getSignedDigest();
			}
			catch (CMSException ex)
			{
				// fall back to decrypting the signature value below
			}

			if (signedDigest != null)
				return signedDigest;

			byte[] enc = signerInfo.getSignatureValue();
			// Only RSA signatures are decrypted here. For any other signature algorithm, null is
			// returned.
			if (signerInfo.getSignatureAlgorithm().equals(AlgorithmID.rsaEncryption)) {
				// we can try to decrypt the signed digest
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");
				cipher.init(Cipher.DECRYPT_MODE, signerCert.getCertificate().getPublicKey());
				byte[] result = cipher.doFinal(enc);
				// The PKCS#1 v1.5 decryption yields a DER-encoded DigestInfo. Only its digest
				// octets are returned, without the algorithm identifier.
				DigestInfo digestInfo = new DigestInfo(DerCoder.decode(result));
				signedDigest = digestInfo.getDigest();
			}
			return signedDigest;
		}
		catch (Exception ex)
		{
			throw new AXSecurityException("Error retrieving message digest", ex);
		}
	}

	/*
	 * Gives certificates that signed the S/MIME SignedData object; elements in
	 * the array are ordered, such that an element's signer immediately follows
	 * it in the array, except for the last element in the array.
	 */
	Cert[] getSignerCertificates(SignedDataStream sdata, SignerInfo signerInfo) throws AXSecurityException {
		try
		{
			// Builds the chain from the signer certificate upward. At each step it picks the
			// embedded certificate whose subject equals the current issuer, and stops at a
			// self-issued certificate or when no issuer is found. null is returned when the
			// message has no certificates or the signer's certificate is not among them.
			java.security.cert.Certificate[] certs = sdata.getCertificates();
			if (certs == null) {
				return null;
			}
			int numCerts = certs.length;
			ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
			X509Certificate signer = sdata.getCertificate(signerInfo.getSignerIdentifier());
			if (signer == null) {
				return null;
			}
			certList.add(signer);
			while (!signer.getSubjectDN().equals(signer.getIssuerDN()))
			{ // search for next cert
				Name issuer = signer.getIssuerDN();
				boolean found = false;
				for (int i = 0; i < numCerts; i ++ ) {
					X509Certificate cert = (X509Certificate) certs[i];
					// a certificate already in the chain ends the walk, so issuer cycles do not loop
					if (cert.getSubjectDN().equals(issuer) && !certList.contains(cert))
					{
						certList.add(cert);
						found = true;
						signer = cert;
						break;
					}
				}
				if (!found) {
					break;
				}
			}
			Cert[] certChain = new Cert[certList.size()];
			int index = 0;
			for (Iterator<X509Certificate> itr = certList.iterator(); itr.hasNext();) {
				X509Certificate x509cert = itr.next();
				Cert cert = CertFactory.createCert((java.security.cert.X509Certificate) x509cert);
				certChain[index++] = cert;
			}

			return certChain;
		}
		catch (Exception ex)
		{
			throw new AXSecurityException(ex);
		}
	}

	@Override
	public void encryptToStream(InputStream content,
			Cert[] cert,
			PK key,
			int algorithm,
			OutputStream fos)
			throws AXSecurityException, IOException {
		// key encipherment algorithm
		AlgorithmID keyEncipherment = keyWrapAlgorithm(algorithm);

		// the low 7 bits select the content encryption algorithm
		algorithm = algorithm & SMIMEConstants.MASK_CLEAR;
		// keySize stays -1 for DES and triple-DES, which passes -1 to SMimeEncrypted. The RC2 and
		// AES cases set an explicit bit length.
		AlgorithmID iaikAlgorithm;
		int keySize = -1;
		switch (algorithm)
		{
		case SMIMEConstants.DES_CBC:
			iaikAlgorithm = AlgorithmID.des_CBC;
			// keySize stays -1
			break;

		case SMIMEConstants.DES3_EDE_CBC:
			iaikAlgorithm = AlgorithmID.des_EDE3_CBC;
			break;

		case SMIMEConstants.RC2_128:
			iaikAlgorithm = AlgorithmID.rc2_CBC;
			keySize = 128;
			break;

		case SMIMEConstants.RC2_40:
			iaikAlgorithm = AlgorithmID.rc2_CBC;
			keySize = 40;
			break;

		case SMIMEConstants.AES_128_CBC:
			iaikAlgorithm = AlgorithmID.aes_128_CBC;
			keySize = 128;
			break;

		case SMIMEConstants.AES_192_CBC:
			iaikAlgorithm = AlgorithmID.aes_192_CBC;
			keySize = 192;
			break;

		case SMIMEConstants.AES_256_CBC:
			iaikAlgorithm = AlgorithmID.aes_256_CBC;
			keySize = 256;
			break;

		default:
			throw new AXSecurityException("unsupported algorithm: " + algorithm);
		}

		try
		{
			// create the SMimeEncrypted object for the content
			SMimeEncrypted encData = new SMimeEncrypted(content, iaikAlgorithm, keySize);

			// One key-transport RecipientInfo is made per certificate, and each is wrapped with
			// the same keyEncipherment algorithm. An empty cert array gives a message with no
			// recipients.
			RecipientInfo[] recipientInfos = new RecipientInfo[cert.length];

			for (int i = 0; i < recipientInfos.length; i++)
			{
				// just make sure that DSA keys are not used when encryption is requested.
				X509Certificate tcert = (X509Certificate) cert[i].getCertificate();
				// Key transport encrypts the content key with the recipient's public key, which a
				// DSA key cannot do, so the whole call is rejected when any one recipient has a
				// DSA key.
				if (tcert.getPublicKey() instanceof DSAPublicKey)
					throw new AXSecurityException("Error: DSA certificate is not supported for encryption");
				recipientInfos[i] = new KeyTransRecipientInfo(tcert, keyEncipherment);
			}
			encData.setRecipientInfos(recipientInfos);
			// The value from bufferSizeFor is passed to writeTo as its block size for streaming
			// the encrypted output.
			int length = bufferSizeFor(content.available());

			// now write CMS message to output stream
			encData.writeTo(fos, length);
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new AXSecurityException(ex);
		}
	}

	/*
	 * encrypts content using recipient certificate and key encipherment
	 * algorithm
	 */
	@Override
	public byte[] encrypt(InputStream content,
			Cert[] cert,
			PK key,
			int algorithm)
			throws AXSecurityException, IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		encryptToStream(content, cert, key, algorithm, os);
		return os.toByteArray();
	}

	/*
	 * Decrypts input stream representing an S/MIME EnvelopedData object;
	 * returns decrypted content data.
	 */
	@Override
	public byte[] decrypt(InputStream blob, Identity id) throws AXSecurityException, IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		decryptToStream(blob, id, output);
		return output.toByteArray();
	}

	@Override
	public void decryptToStream(InputStream content, Identity id, OutputStream outputStream) throws AXSecurityException, IOException
	{
		try
		{
			// setupCipher uses the private key and certificate of the identity's encryption pair
			// to locate the matching recipient and unwrap the content key. Reading from
			// getInputStream then yields plaintext.
			SMimeEncrypted encryptedData = new SMimeEncrypted(content);
			encryptedData.setupCipher(id.getEncryptionKey().getPrivateKey(), (X509Certificate) id.getEncryptionCertificate().getContents());
			InputStream is = encryptedData.getInputStream();
			int bufferLength = bufferSizeFor(is.available());
			byte[] buffer = new byte[bufferLength];
			int count;
			// Every decrypted byte is copied until end of stream. Any exception, including a wrong
			// key or a non-recipient identity, is rethrown wrapped as AXSecurityException.
			while ((count = is.read(buffer, 0, bufferLength)) != -1)
				outputStream.write(buffer, 0, count);
		}
		catch (Exception ex)
		{
			throw new AXSecurityException(ex);
		}
	}

	/**
	 * This is the same banding as SignedDataHelper.bufferSizeFor. For example, 30,000,000 is above
	 * 25,000,000, so the result is 256000.
	 */
	int bufferSizeFor(int totalLength) {
		int bufferLength = 8096;

		if (totalLength > 3000000 && totalLength <= 5000000)
			bufferLength = 16192;
		else if (totalLength > 5000000 && totalLength <= 25000000)
			bufferLength = 65536;
		else if (totalLength > 25000000)
			bufferLength = 256000;
		return bufferLength;
	}

	/**
	 * Creates the SMimeSigned, fully reads its content and, for detached signatures, decodes the
	 * signature blob. The returned object is then ready for verify or getSignerInfos.
	 */
	SMimeSigned parseSignedData(InputStream contentIn, InputStream signatureIn, int contentLength)
		throws AXSecurityException
	{
		SMimeSigned sdata;
		try
		{
			int bufferSize = bufferSizeFor(contentLength);
			if (contentIn != null)
			{
				AlgorithmID[] digestAlgs=DigestAlgorithms.getAlgorithms();
				sdata = new SMimeSigned(contentIn, digestAlgs);
			}
			else
				sdata = new SMimeSigned(signatureIn);
			int signingMode = sdata.getMode();
			// The XOR throws when supplied content meets an IMPLICIT signature, or when absent
			// content meets an EXPLICIT one. For example, a null contentIn whose blob reports
			// EXPLICIT is rejected as "signing mode EXPLICIT not expected."
			if (contentIn != null ^ signingMode == SMimeSigned.EXPLICIT)
			{
				throw new AXSecurityException("signing mode " + (signingMode == SMimeSigned.EXPLICIT ? "EXPLICIT" : "IMPLICIT") + " not expected.");
			}
			InputStream cis = sdata.getInputStream();
			byte[] buffer = new byte[bufferSize];
			// Draining the stream drives the digest calculation over the content. In IMPLICIT mode
			// it also reads the content out of the blob itself.
			while (cis.read(buffer) > 0)
				; // read stream but discard
			if (signingMode == SMimeSigned.EXPLICIT)
			{
				sdata.decode(signatureIn);
			}
		}
		catch (Exception ex)
		{
			throw new AXSecurityException(ex);
		}
		return sdata;
	}

	/**
	 * Returns an RSASSA-PSS AlgorithmID whose parameters name digestAlgorithm, but only when
	 * sigAlgorithm is exactly "RSAPSS". It returns null for any other value, and also, after
	 * logging a warning, when the key is not RSA.
	 */
	static AlgorithmID rsaPssParams(String sigAlgorithm, Key key, AlgorithmID digestAlgorithm)
		throws AXSecurityException
	{
		if ("RSAPSS".equals(sigAlgorithm))
		{
			if ( ! "RSA".equalsIgnoreCase(key.getAlgorithm()))
			{
				LoggerFactory.getLogger(SmimeCrypto.class).warn("ignoring {} value for {} type",
					sigAlgorithm, key.getAlgorithm());
				return null;
			}
			com.entrust.toolkit.security.crypto.rsa.RsaPssParameterSpec spec =
				new com.entrust.toolkit.security.crypto.rsa.RsaPssParameterSpec(
					new com.entrust.toolkit.asn1.structures.AlgorithmID(digestAlgorithm.getAlgorithm()));
			// The shared constant is cloned so that setting parameters does not alter
			// AlgorithmID.id_RSASAA_PSS for other users.
			AlgorithmID algorithmID = (AlgorithmID) AlgorithmID.id_RSASAA_PSS.clone();
			algorithmID.setParameter(spec.toASN1Object());

			return algorithmID;
		}
		return null;
	}

	/**
	 * Turns the bare rsaESOAEP identifier into one carrying encoded OAEP parameters. Any other
	 * identifier, such as rsaEncryption, is returned unchanged.
	 */
	private static AlgorithmID rsaOaepParams(AlgorithmID identifier,
		AlgorithmID ai, boolean randomPSource)
		throws AXSecurityException
	{
		if (AlgorithmID.rsaESOAEP.equals(identifier))
		{
			RSAOAEPParameterSpec p = new RSAOAEPParameterSpec();
			// With a random P source, the label is filled with random bytes as long as the hash
			// output. For SHA-256 that is 32 bytes.
			if (randomPSource)
				p.setPParameter(generateRandomPad(ai));
			if (ai != null)
			{
				p.setHashAlgorithm(ai);
				// A mask generation function is set only for hashes other than SHA-1. For SHA-1,
				// the parameter spec's own mask function is kept.
				if ( ! AlgorithmID.sha1.equals(ai))
				{
					AlgorithmID mgf = (AlgorithmID)AlgorithmID.mgf1.clone();
					mgf.setParameter(ai.toASN1Object());
					p.setMaskGenAlgorithm(mgf);
				}
			}
			AlgorithmID id = (AlgorithmID) AlgorithmID.rsaESOAEP.clone();
			try
			{
				id.setParameter(p.getEncoded());
			}
			catch (CodingException ex)
			{
				throw new AXSecurityException(ex);
			}
			return id;
		}
		return identifier;
	}

	/**
	 * Decodes the key-encipherment part of the flags passed to encryptToStream. OAEP is chosen
	 * when the system property is set or any of bits 0x80 through 0x800 is present; otherwise
	 * plain rsaEncryption is used.
	 */
	static AlgorithmID keyWrapAlgorithm(int algorithm)
		throws AXSecurityException
	{
		// bits 0x80..0x400 select OAEP and its hash and P parameter
		AlgorithmID result = useRsaOaep || (algorithm & 0xf80) != 0
			? AlgorithmID.rsaESOAEP
			: AlgorithmID.rsaEncryption;
		AlgorithmID ai;

		// When several hash bits are set, the strongest wins, because SHA-512 is tested first,
		// then SHA-384, then SHA-256. With no hash bit set, SHA-1 is used.
		if ((algorithm & SMIMEConstants.MASK_SHA512) != 0)
			ai = AlgorithmID.sha512;
		else if ((algorithm & SMIMEConstants.MASK_SHA384) != 0)
			ai = AlgorithmID.sha384;
		else if ((algorithm & SMIMEConstants.MASK_SHA256) != 0)
			ai = AlgorithmID.sha256;
		else
			ai = AlgorithmID.sha1;
		boolean randomPSource = (algorithm & SMIMEConstants.MASK_RANDOM_PSOURCE) != 0;

		// For the rsaEncryption result, the hash and random-P choices computed above have no
		// effect, because rsaOaepParams returns it as it is.
		result = rsaOaepParams(result, ai, randomPSource);

		return result;
	}

	private static byte[] generateRandomPad(AlgorithmID digestAlgorithm)
		throws AXSecurityException
	{
		try
		{
			byte[] randomPad =
				new byte[digestAlgorithm.getMessageDigestInstance().getDigestLength()];
			TIBCOSecurity.getSecureRandom().nextBytes(randomPad);

			return randomPad;
		}
		catch (java.security.NoSuchAlgorithmException ex)
		{
			throw new AXSecurityException(ex);
		}
	}

	/**
	 * Maps the exact upper-case names SHA1, SHA256, SHA384 and SHA512 to IAIK digest identifiers.
	 * null returns null, and any other spelling, such as "sha-256", throws.
	 */
	public static AlgorithmID digestAlgorithmFor(String digestAlgorithm)
			throws AXSecurityException
	{
		if (digestAlgorithm == null)
			return null;
		if ("SHA1".equals(digestAlgorithm))
			return AlgorithmID.sha1;
		if ("SHA256".equals(digestAlgorithm))
			return AlgorithmID.sha256;
		if ("SHA384".equals(digestAlgorithm))
			return AlgorithmID.sha384;
		if ("SHA512".equals(digestAlgorithm))
			return AlgorithmID.sha512;
		throw new AXSecurityException("Unsupported algorithm: " + digestAlgorithm);
	}
}
