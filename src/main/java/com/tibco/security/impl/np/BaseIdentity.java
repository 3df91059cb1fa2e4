package com.tibco.security.impl.np;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;
import com.tibco.security.TrustedCertsFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that implements {@link Identity}.  Exposes some protected properties for
 * implementors to take advantage of base functionality in subclasses.
 *
 */
public abstract class BaseIdentity implements Identity {

	static final protected Logger logger = LoggerFactory.getLogger("com.tibco.security.impl.np." + "BaseIdentity");

	/**key material*/
	protected class KeyMaterial {
		public Cert[] signingCerts;
		public Cert[] encryptionCerts;
		public PK signingKey;
		public PK encryptionKey;
	}

	/**key usage ordinals*/
	final static protected int USAGE_DIGITAL_SIGNATURE = 0;
	final static protected int USAGE_NON_REPUDIATION = 1;
	final static protected int USAGE_KEY_ENCIPHERMENT = 2;
	final static protected int USAGE_DATA_ENCIPHERMENT = 3;
	final static protected int USAGE_KEY_AGREEMENT = 4;
	final static protected int USAGE_KEY_CERT_SIGN = 5;
	final static protected int USAGE_CRL_SIGN = 6;
	final static protected int USAGE_ENCIPHER_ONLY = 7;
	final static protected int USAGE_DECIPHER_ONLY = 8;

	protected String type = null;

	protected KeyStore keyStore = null;

	/**
	 * Attempts to load keys from the provided KeyStore
	 * @param ks KeyStore with keys
	 * @param pw KeyStore password
	 * @param name Optional name of specific key to load
	 * @return KeyMaterial, or null if no KeyStore is given
	 * @throws AXSecurityException if no keys are found or the KeyStore cannot be read
	 */
	protected KeyMaterial loadKeys(KeyStore ks, char[] pw, String name)
		throws AXSecurityException {

		if (ks == null)
			return null;

		// Stored before any key is read, so it remains set even when loading later fails.
		keyStore = ks;

		KeyMaterial km = new KeyMaterial();

		PrivateKey encryptionKey = null;
		PrivateKey signingKey = null;

		X509Certificate[] signingCerts = null;
		X509Certificate[] encryptionCerts = null;

		try {

			ArrayList<Certificate> encryptionCertsAL = new ArrayList<Certificate>();
			ArrayList<Certificate> signingCertsAL = new ArrayList<Certificate>();


			// Iterate over the aliases.


			Enumeration<String> enume;


			if (name == null) {
				enume = ks.aliases();
			} else
				enume = singletonEnumeration(name);

			for (; enume.hasMoreElements(); ) {
				String alias = enume.nextElement();

				// Trusted-cert and secret-key entries are skipped; only private key entries contribute
				// material.
				if (ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
					// Get the private key.
					PrivateKey key = (PrivateKey) ks.getKey(alias, pw);

					// Get the cert chain for the private key.

					Certificate[] certChain = ks.getCertificateChain(alias);
					if (certChain != null) {
						// Only the end-entity cert at index 0 decides the usage; one key entry may
						// count as both signing and encryption.
						Cert end = CertFactory.createCert((X509Certificate)certChain[0]);

						if (isSigningCert(end)) {

							// With several matching aliases the last key and its chain win.
							signingKey = key;
							signingCertsAL.clear();
							for (int i = 0; i < certChain.length; i++)
								signingCertsAL.add(certChain[i]);
						}
						if (isEncryptionCert(end)) {
							encryptionKey = key;
							encryptionCertsAL.clear();
							for (int i = 0; i < certChain.length; i++)
								encryptionCertsAL.add(certChain[i]);
						}
					}
				}
			}

			signingCerts = signingCertsAL.isEmpty() ? null : signingCertsAL
					.toArray(new X509Certificate[0]);
			// When both lists start with the same leaf, the encryption chain becomes the very same
			// array as the signing chain; export relies on that identity (!=) to avoid writing the
			// leaf twice.
			if ((!encryptionCertsAL.isEmpty()) && (signingCerts != null) && encryptionCertsAL.get(0).equals(signingCertsAL.get(0))) {
				encryptionCerts = signingCerts;
			}
			else if (!encryptionCertsAL.isEmpty()) {
				encryptionCerts = encryptionCertsAL.toArray(new X509Certificate[0]);
			}

		} catch (Exception e) {
			throw new AXSecurityException(e);
		}

		km.signingCerts = signingCerts == null ? null:CertUtils
				.convertCertificateList(signingCerts);
		km.encryptionCerts = encryptionCerts == null ? null:CertUtils
				.convertCertificateList(encryptionCerts);
		km.signingKey = signingKey == null ? null:PKFactory.createPK(signingKey);
		km.encryptionKey = encryptionKey == null ? null:PKFactory
				.createPK(encryptionKey);

		// Failing here, after km is built, means a store without usable keys is always an error
		// rather than an empty result.
		if (encryptionKey == null && signingKey == null) {
			logger.info("No keys found in keystore" + (name==null?"":" for '" + name + "'"));
			throw new AXSecurityException("No keys found in keystore" + (name==null?"":" for '" + name + "'"));
		}

		return km;
	}

	protected boolean isSigningCert(Cert cert) throws AXSecurityException {
		if (hasKeyUsage(cert, USAGE_DIGITAL_SIGNATURE) || hasKeyUsage(cert, USAGE_NON_REPUDIATION))
			return true;
		return false;
	}

	/**
	 * Yields value exactly once, then throws NoSuchElementException like any exhausted
	 * Enumeration.
	 */
	private static <T> Enumeration<T> singletonEnumeration(final T value) {
    	return new Enumeration<T>() {
			boolean consumed = false;
			public boolean hasMoreElements() {
				return !consumed;
			}

			public T nextElement() {
				if (consumed)
					throw new NoSuchElementException();
				consumed = true;
				return value;
			}
    	};

	}

	protected boolean isEncryptionCert(Cert cert) throws AXSecurityException {
		if (hasKeyUsage(cert, USAGE_DATA_ENCIPHERMENT) || hasKeyUsage(cert, USAGE_KEY_ENCIPHERMENT))
			return true;
		return false;
	}

	protected boolean hasDigitalSignature(Cert cert) throws AXSecurityException {
		return hasKeyUsage(cert, USAGE_DIGITAL_SIGNATURE);
	}

	protected boolean hasKeyUsage(Cert cert, int usage)
			throws AXSecurityException {

		boolean[] ku = cert.getCertificate().getKeyUsage();

		if (ku==null) {
			// No KeyUsage specified, treat as generic client certificate.
			return true;
		}

		// Key usage is present, so the indexed bit decides first; usage must be one of the USAGE_
		// ordinals (0 to 8), matching the bit positions of the X.509 KeyUsage array.
		if (ku[usage])
			return true;

		String OID_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
		String OID_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

		try {
			Collection<String> cs = cert.getCertificate().getExtendedKeyUsage();

			/*
			 * Several certificates may have no EKU, so don't throw an exception.
			 */

			if(cs==null)
				return false;

			// A cert lacking the requested usage bit still qualifies when its extended key usage
			// lists TLS server or client authentication.
			if (cs.contains(OID_SERVER_AUTH) || cs.contains(OID_CLIENT_AUTH)) {
				return true;
			}

		} catch (CertificateParsingException e) {
			// An unparsable extended key usage extension is treated as permitting the usage rather
			// than rejecting the cert.
			return true;
		}


		return false;
	}

	@Override
	public byte[] export(int format, char[] pw) throws AXSecurityException {
		// Collects the stream export in memory; same formats and errors as the stream variant.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		export(baos, format, pw);
		return baos.toByteArray();
	}

	/**
	 * Result order: signing leaf first when it differs, then the encryption chain, then remaining
	 * signing certs not already present.
	 */
	X509Certificate[] mergeCertChains(Cert[] sigCert, Cert[] enCert)
			throws Exception {
		ArrayList<X509Certificate> cArrList = new ArrayList<X509Certificate>();

		//add encryption certificate
		if (enCert != null) {
			for (int i = 0; i < enCert.length; i++) {
				cArrList.add(enCert[i].getCertificate());
			}
		}

		// Reference comparison, matching the shared array set up in loadKeys when both chains
		// begin with the same leaf.
		if (sigCert != null && sigCert != enCert) {
			// sigCert is not the same as encryption cert
			// so add the leaf cert
			cArrList.add(0, sigCert[0].getCertificate());

			//loop the rest of the certs
			for (int i = 1; i < sigCert.length; i++) {
				X509Certificate tmp;
				boolean unique = true;

				tmp = sigCert[i].getCertificate();
				// check if the cert is already in there
				for (X509Certificate c : cArrList) {
					if (c.equals(tmp)) {
						unique = false;
						break;
					}
				}
				// if not, add it
				if (unique) {
					cArrList.add(sigCert[i].getCertificate());
				}
			}
		}
		return cArrList.toArray(new X509Certificate[cArrList.size()]);
	}

	@Override
	public void export(OutputStream os, int format, char[] pw) throws AXSecurityException {

		Cert[] signingCerts = null;
		Cert[] encryptionCerts = null;

		// A missing chain is tolerated so identities holding only one kind of key can still be
		// exported.
		try {
			encryptionCerts = getEncryptionCertChain();
		} catch (AXSecurityException e1) {
			// Put encryptionCerts in try block in case encryption is optional.
			encryptionCerts = null;
		}
		try {
			signingCerts = getSigningCertChain();
		} catch (AXSecurityException e) {
			// Put signingCerts in try block in case signing is optional.
			signingCerts = null;
		}
		X509Certificate lcCert;

		// The signing leaf is preferred for the single-cert DER output.
		if (signingCerts != null) {
			// use signing cert for cert token
			lcCert = signingCerts[0].getCertificate();
		} else {
			// use encryption cert for cert token
			lcCert = encryptionCerts[0].getCertificate();
		}
		byte[] bytes = null;

		try {
			// Formats: 1 DER leaf, 2 PEM leaves, 3 PKCS7 leaves only, 4 PKCS7 full chains, 5 and 6
			// private keys via the subclass.
			switch (format) {
			case EXPORT_FORMAT_DER_ENCODED_BINARY_X_509: // DER certificate
				bytes = lcCert.getEncoded();
				os.write(bytes, 0, bytes.length);
				break;
			case EXPORT_FORMAT_BASE64_ENCODED_X_509: // PEM certificates
				if (signingCerts != null) {
					bytes = com.tibco.security.impl.certs.SecurityConfig.getInstance().derToPem(
							signingCerts[0].getEncoded(),
							"-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
					os.write(bytes, 0, bytes.length);
				}
				if (encryptionCerts != null
						&& signingCerts != encryptionCerts) {
					bytes = com.tibco.security.impl.certs.SecurityConfig.getInstance().derToPem(
							encryptionCerts[0].getEncoded(),
							"-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
					os.write(bytes, 0, bytes.length);
				}
				break;
			case EXPORT_FORMAT_PKCS_7: // PKCS7 with leaf certificates only
				{
					ArrayList<X509Certificate> cArrList = new ArrayList<X509Certificate>();

					//add signing certificate, first
					if (signingCerts != null)
						cArrList.add(signingCerts[0].getCertificate());

					//add encryption certificate
					if (encryptionCerts != null && encryptionCerts != signingCerts)
						cArrList.add(encryptionCerts[0].getCertificate());

					X509Certificate[] outCerts = cArrList
							.toArray(new X509Certificate[cArrList.size()]);

					TrustedCertsFactory.createTrustedCerts(outCerts).write(
							os, "PKCS7");
				}
				break;

			case EXPORT_FORMAT_PKCS_7_WITH_ALL_CERTS_IN_PATH: // PKCS7 with full chains
				{
					X509Certificate[] outCerts = mergeCertChains(signingCerts, encryptionCerts);


					TrustedCertsFactory.createTrustedCerts(outCerts).write(os, "PKCS7");
				}
				break;

			case EXPORT_FORMAT_PKCS_12: // private keys
			case EXPORT_FORMAT_PKCS_12_WITH_ALL_CERTS_IN_PATH:

				writePrivateKeys(os, pw);

				break;
			default:
				throw new AXSecurityException("invalid export format: " + format);
			}
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	protected abstract void writePrivateKeys(OutputStream os, char[] pw)
	throws IOException, AXSecurityException ;


	@Override
	public String getType() {
		return type;
	}
}
