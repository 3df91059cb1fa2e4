package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.security.PK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PKCS7 utility methods
 */
public abstract interface PKCS7Util
{
	/**
	 * Writes the signature to toStream instead of returning it as bytes like signData.
	 */
	public abstract void signDataToStream(InputStream is, Cert[] certificates, PK privateKey, String digestAlgorithm, String encoding, OutputStream toStream)
		throws AXSecurityException;

	public abstract byte[] signData(InputStream inputStream, Cert[] certificates, PK privateKey, String digestAlgorithm, String encoding)
		throws AXSecurityException;

	/** Verify a digital signature found within an actual message that is in the form of an InputStream
	 *
	 * @param inputStream the InputStream that contains the message that goes with the signature
	 * @param sig_data the InputStream that contains the digital signature
	 * @return the signer certificates
	 */
	public abstract Cert[] verify(InputStream inputStream, InputStream sig_data)
		throws AXSecurityException;

	/**
	 * Takes the expected signer certificate and returns nothing; failure is reported by
	 * AXSecurityException.
	 */
	public abstract void verify(InputStream is, InputStream detached, Cert certificate)
		throws AXSecurityException;

	/**
	 * algorithms is an int id, such as a combination of the constants in SMIMEConstants.
	 */
	public abstract byte[] getSignedMessageDigest(InputStream inputStream, InputStream sig_data, int algorithms, Cert certificate)
		throws AXSecurityException;

	/**
	 * rc2KeySizeId is RC2_40 or RC2_128 from SMIMEConstants.
	 */
	public abstract byte[] encrypt(InputStream is, Cert[] certificates, PK pk, int rc2KeySizeId)
		throws AXSecurityException, IOException;

	public abstract void encryptToStream(InputStream is, Cert[] certificates, PK pk, int rc2KeySizeId, OutputStream toStream)
		throws AXSecurityException, IOException;

	public abstract byte[] decrypt(InputStream is, Identity i)
		throws AXSecurityException, IOException;

	public abstract void decryptToStream(InputStream is, Identity i, OutputStream toStream)
		throws AXSecurityException, IOException;
}
