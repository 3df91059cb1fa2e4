/*
 * Reads a detached PKCS#7 SignedData signature together with its separately supplied content,
 * either to recover one signer's message digest or to list the certificates the signature carries.
 * Both public methods take the same path: they parse the signature blob as a ContentInfo, require
 * it to be non-empty and of the signedData type, then build a SignedDataStream over the content
 * using the digest algorithms from DigestAlgorithms. When the stream reports EXPLICIT mode, the
 * signature's inner content is decoded into it. IOException, GeneralSecurityException and
 * PKCSParsingException raised during parsing are rethrown as AXSecurityException.
 */
package com.tibco.security.smime.cms;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public class SignedDataHelper {

	/**
	 * Returns the digest that the signer identified by signerCert recorded over the content.
	 * contentLength only sets the read-buffer size and does not limit how much is read.
	 */
	public static byte[] getMessageDigest(
		InputStream contentIn,
		InputStream signedBlob,
		int contentLength,
		Cert signerCert)
		throws Exception
	{
		ContentInfoStream contentInfo;
		SignedDataStream sdata;

		// Example: a contentLength of 4,000,000 falls in the second band of bufferSizeFor, so a
		// 16192-byte buffer is used.
		int bufferSize = bufferSizeFor(contentLength);

		try {
			contentInfo = new ContentInfoStream(signedBlob);

			if (!contentInfo.hasContent())
			{
				throw new AXSecurityException("ContentInfo is empty");
			}

			if (!contentInfo.getContentType().equals(ObjectID.pkcs7_signedData))
			{
				throw new AXSecurityException("ContentInfo is wrong type: " +
					contentInfo.getContentType().getName());
			}

			AlgorithmID[] digestAlgs=DigestAlgorithms.getAlgorithms();
			sdata = new SignedDataStream(contentIn, digestAlgs);
			InputStream cis = sdata.getInputStream();
			byte[] buffer = new byte[bufferSize];
			// The content has to be read to its end first, because the SignedDataStream computes
			// its digests while the stream is read, and the signer infos are checked against those
			// digests.
			while (cis.read(buffer) > 0) {
				// read off the stream
			}

			// The signer infos are decoded from the blob only after the content has been consumed.
			// In EXPLICIT mode the content is carried outside the signature.
			if (sdata.getMode() == SignedDataStream.EXPLICIT) {
				sdata.decode(contentInfo.getContentInputStream());
			}

			SignerInfo[] signerInfos = sdata.getSignerInfos();
			if ((signerInfos == null) || (signerInfos.length < 1))
			{
				throw new AXSecurityException("This SignedData object contains no signatures");
			}

			// need to match certificate/publickey to signerIdentifier to get
			// proper SignerInfo
			SignerInfo signerInfo = null;
			// The signer is matched by issuer name plus serial number taken from signerCert. The
			// first SignerInfo with an equal pair wins.
			IssuerAndSerialNumber certIssuerAndSerial =
				new IssuerAndSerialNumber(signerCert.getCertificate());
			for (int i = 0; i < signerInfos.length; i++)
			{
				IssuerAndSerialNumber signerIssuerAndSerial =
					signerInfos[i].getIssuerAndSerialNumber();
				if (signerIssuerAndSerial.equals(certIssuerAndSerial))
				{
					signerInfo = signerInfos[i];
					break;
				}
			}
			if (signerInfo == null)
				throw new AXSecurityException("Couldn't find SignerInfo in signed content");

			// When the signedAttributes carry a messageDigest attribute, its first value is
			// returned as raw OCTET STRING bytes, and no signature decryption is needed.
			Attribute messageDigest = signerInfo.getAuthenticatedAttribute(ObjectID.messageDigest);
			if (messageDigest != null)
				return ((OCTET_STRING)messageDigest.getValue()[0]).getWholeValue();

			// Without that attribute, the digest is recovered from the encrypted digest using the
			// signer certificate's public key.
			return signerInfo.getDigest(signerCert.getCertificate().getPublicKey(), signerInfo.getEncryptedDigest());
		} catch (IOException ex) {
			throw new AXSecurityException("Error retrieving message digest: " + ex.getMessage());
		} catch (GeneralSecurityException ex) {
			throw new AXSecurityException("Couldn't find Message Digest: " + ex.getMessage());
		} catch (PKCSParsingException ex) {
			throw new AXSecurityException(ex);
		}
	}

	/**
	 * Returns the certificates embedded in the signature as Cert objects, or an empty array when
	 * there are none. The content stream is wrapped but not read here.
	 */
	public static Cert[] extractCertificates(
		InputStream contentIn,
		InputStream signedBlob)
		throws Exception
	{
		ContentInfoStream contentInfo;
		SignedDataStream sdata;

		if (signedBlob == null) {
			throw new AXSecurityException("no signature provided to verify");
		}
		// The blob is rewound before parsing so that a stream an earlier call already consumed is
		// parsed again from its marked start. This call sits outside the try, so an IOException
		// from it escapes unwrapped.
		signedBlob.reset();

		try {
			contentInfo = new ContentInfoStream(signedBlob);

			if (!contentInfo.hasContent())
			{
				throw new AXSecurityException("ContentInfo is empty");
			}

			if (!contentInfo.getContentType().equals(ObjectID.pkcs7_signedData))
			{
				throw new AXSecurityException("ContentInfo is wrong type: " +
					contentInfo.getContentType().getName());
			}

			AlgorithmID[] digestAlgs=DigestAlgorithms.getAlgorithms();
			sdata = new SignedDataStream(contentIn, digestAlgs);
			if (sdata.getMode() == SignedDataStream.EXPLICIT) {
				sdata.decode(contentInfo.getContentInputStream());
			}

			X509Certificate[] pkcs7certs = sdata.getCertificates();
			if (pkcs7certs == null) {
				return new Cert[0];
			}
			Cert[] certs = new Cert[pkcs7certs.length];
			for (int i = 0 ; i < pkcs7certs.length ; i ++) {
				certs[i] = CertFactory.createCert((Object) pkcs7certs[i]);
			}
			return certs;
		} catch (IOException ex) {
			throw new AXSecurityException("Error retrieving message digest: " + ex.getMessage());
		} catch (GeneralSecurityException ex) {
			throw new AXSecurityException("Couldn't find Message Digest: " + ex.getMessage());
		} catch (PKCSParsingException ex) {
			throw new AXSecurityException(ex);
		}
	}

	/**
	 * Maps a content length to a read-buffer size. Lengths up to 3,000,000, including zero and
	 * negative values, give 8096. Lengths above that up to 5,000,000 give 16192, above that up to
	 * 25,000,000 give 65536, and anything larger gives 256000.
	 */
	protected static int bufferSizeFor(int totalLength) {
		int bufferLength = 8096;

		if (totalLength > 3000000 && totalLength <= 5000000)
			bufferLength = 16192;
		else if (totalLength > 5000000 && totalLength <= 25000000)
			bufferLength = 65536;
		else if (totalLength > 25000000)
			bufferLength = 256000;
		return bufferLength;
	}
}
