package com.tibco.security;

import com.tibco.security.impl.certs.Base64;
import com.tibco.security.impl.certs.SecurityConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * A class for certificate utilities.
 */
public class CertUtils {
	public static final String FINGERPRINT = "Fingerprint";
	public static final String ISSUER = "Issuer";
	public static final String SUBJECT = "Subject";
	public static final String NOTAFTER = "Valid until";
	public static final String NOTBEFORE = "Valid from";
	public static final String PUBLIC_KEY = "Public key";
	public static final String SERIAL_NUMBER = "Serial number";
	public static final String SIG_ALG = "Signature algorithm";
	public static final String SIGNATURE = "Signature";
	public static final String VERSION = "Version";

	private static final String PEM_BEGIN_TEXT = "-----BEGIN CERTIFICATE-----";
	private static final String PEM_END_TEXT = "-----END CERTIFICATE-----";
	private static final byte[] PEM_BEGIN_BYTES = PEM_BEGIN_TEXT.getBytes();
	private static final byte[] PEM_END_BYTES = PEM_END_TEXT.getBytes();
	private static final byte[] LINE_BREAK_BYTES = {
		(byte)'\r', (byte)'\n'
	};

	
    /*
     * Key usage bit locations from X.509 ASN.1 spec
     */
    /**
     * Usage bit, digital signature
     */
	public static final int DIGITAL_SIGNATURE   = 0;
    /**
     * Usage bit, non repudiation
     */
	public static final int NON_REPUDIATION     = 1;
    /**
     * Usage bit, key encipherment
     */
	public static final int KEY_ENCIPHERMENT    = 2;
    /**
     * Usage bit, data encipherment
     */
	public static final int DATA_ENCIPHERMENT   = 3;
    /**
     * Usage bit, key agreement
     */
	public static final int KEY_AGREEMENT       = 4;
    /**
     * Usage bit, key cert signature
     */
	public static final int KEY_CERT_SIGN       = 5;
    /**
     * Usage bit, crl signature
     */
	public static final int CRL_SIGN            = 6;
    /**
     * Usage bit, only encipherment
     */
	public static final int ENCIPHER_ONLY       = 7;
    /**
     * Usage bit, only decipherment
     */
	public static final int DECIPHER_ONLY       = 8;

	/**
	 * Sorts a chain of certs.
	 * 
	 * @param certs
	 *            the array of certs to sort.
	 * 
	 * @return the array of cert objects.
	 * 
	 * @throws AXSecurityException
	 */
	public static Cert[] sortCerts(Cert[] certs) throws AXSecurityException {
		if (certs == null) {
			return null;
		}

		int size = certs.length;

		// Arrays of zero or one cert are returned as is, with no self-signed check; a null array
		// yields null.
		if (size <= 1) {
			return certs;
		}

		int i = 0;
		Principal subjectDN = null;
		Cert root = null;

		// find the root certificate
		while (root == null && i < size) {
			Cert c = certs[i];

			if (c.getSubjectDN().equals(c.getIssuerDN())) {
				root = c;
			}

			i++;
		}

		if (root == null) {
			// can't find a root certificate
			throw new AXSecurityException(
					"couldn't find a self-signed certificate in chain");
		}

		// Never true here, since size is at least 2 past the earlier return.
		if (size == 1) {
			return certs;
		}

		Cert[] sortedCerts = new Cert[certs.length];

		// The result runs leaf first and root last, so the root takes the final slot and each pass
		// fills the slot before the last one filled.
		sortedCerts[sortedCerts.length - 1] = root;
		subjectDN = root.getSubjectDN();

		i = sortedCerts.length - 2;

		// Each pass looks for a cert issued by the subject last placed. For example, with four
		// certs the root goes in slot 3, then slots 2, 1 and 0 are filled in turn.
		while (i >= 0) {
			int j = 0;

			while (j < size) {
				Cert c = certs[j];

				// Self-signed certs are excluded so the root cannot match itself and loop forever.
				if (c.getIssuerDN().equals(subjectDN)
						&& !c.getIssuerDN().equals(c.getSubjectDN())) {
					// Placing a cert moves i down by one and ends the inner scan, so each outer
					// pass fills at most one slot.
					sortedCerts[i--] = c;
					subjectDN = c.getSubjectDN();
					break;
				}

				j++;
			}

			// No cert continues the chain from the current subject.
			if (j == size) {
				// Only the leaf slot is left unfilled and the second cert has
				// the same subject as the one chosen for that position: prefer
				// the cert without the digital signature usage and drop the
				// empty leaf slot.
				if (i == 0
						&& (certs[1].getSubjectDN().getName()
								.compareTo(sortedCerts[1].getSubjectDN()
										.getName()) == 0)) {
					// have same subject, compare usage bit
					boolean[] keyUsage1 = sortedCerts[1].getCertificate()
							.getKeyUsage();
					boolean[] keyUsage2 = certs[1].getCertificate()
							.getKeyUsage();
					// The switch happens only when both certs carry key usage and the placed cert
					// has the digital signature bit while certs[1] lacks it. The length check of
					// three is stricter than the index 0 read needs.
					if (keyUsage1 != null && keyUsage1.length >= 3
							&& keyUsage2 != null && keyUsage2.length >= 3
							&& keyUsage1[DIGITAL_SIGNATURE] == true && keyUsage2[DIGITAL_SIGNATURE] == false) {
						sortedCerts[1] = certs[1];
						// The result is one shorter than the input: the unfilled slot 0 is dropped
						// and slots 1 onward shift down by one.
						Cert[] tempCerts = new Cert[sortedCerts.length - 1];
						for (int ii = 0; ii < tempCerts.length; ii++) {
							tempCerts[ii] = sortedCerts[ii + 1];
						}
						return tempCerts;
					}

				}

				// Reached whenever a slot cannot be filled and the special case above does not
				// apply, so a chain with a gap or a cert from another chain is rejected.
				throw new AXSecurityException("Unable to construct cert chain");
			}
		}

		return sortedCerts;
	}
	
	/**
	 * Completes and sorts an incomplete [wrong order] chain of certs. This
	 * function attempts to combine certs into a valid certificate chain by
	 * checking the signatures between them.
	 * 
	 * @param certs
	 *            the array of certs to sort. The array is modified.
	 * 
	 * @return the array of cert objects.
	 * 
	 * @throws AXSecurityException
	 */
	public static Cert[] sortIncompleteCertChain(Cert[] certs)
			throws AXSecurityException {
		// Arrays that are null or hold fewer than two certs come back unchanged.
		if (certs != null && certs.length >= 2) {

			// check for entity cert/signer pairs in reverse [wrong] order
			int head = 0;
			// Entries from start_point through head form the current chained run. entityIssuer is
			// the issuer of the last cert in the run, entitySubject is the subject of the first.
			int start_point = 0; // idx where entity cert belongs in chain

			Principal entityIssuer = certs[head].getIssuerDN();
			Principal entitySubject = certs[head].getSubjectDN();

			// The list is reordered in place and copied back into certs at the end, so the
			// caller's array is overwritten.
			ArrayList certList = new ArrayList(certs.length);
			int i;

			// copy certs into list
			for (i = 0; i < certs.length; i++)
				certList.add(certs[i]);

			// attempt to complete and sort the cert chain
			while (true) {
				boolean chained = false;

				// find in tail section.
				for (i = head + 1; i < certs.length; i++) {
					Cert check = (Cert) certList.get(i);

					// This cert names the run's tail issuer as its subject, so it may be that
					// issuer. It is accepted only if its public key verifies the signature of the
					// cert at head.
					if (check.getSubjectDN().equals(entityIssuer)) {
						// check this guy's signature...
						try {
							Cert signee = (Cert) certList.get(head);

							signee.getCertificate().verify(
									check.getCertificate().getPublicKey());

							chained = true;

							head++;
							// Moves the verified issuer so it sits right after the run. If it is
							// already there, nothing moves.
							if (i != head)
								certList.add(head, certList.remove(i));

							entityIssuer = check.getIssuerDN();
						} catch (SignatureException se) {
							// do nothing
						} catch (NoSuchProviderException e) {
							throw new AXSecurityException(e);
						} catch (NoSuchAlgorithmException e) {
							throw new AXSecurityException(e);
						} catch (InvalidKeyException e) {
							throw new AXSecurityException(e);
						} catch (CertificateException e) {
							throw new AXSecurityException(e);
						}
					} else if (check.getIssuerDN().equals(entitySubject)) {
						// check signer's signature
						try {
							Cert signer = (Cert) certList.get(start_point);

							check.getCertificate().verify(
									signer.getCertificate().getPublicKey());

							chained = true;

							// insert cert at start
							head++;
							certList.add(start_point, certList
									.remove(i));

							entitySubject = check.getSubjectDN();
						} catch (SignatureException se) {
							// do nothing
						} catch (NoSuchProviderException e) {
							throw new AXSecurityException(e);
						} catch (NoSuchAlgorithmException e) {
							throw new AXSecurityException(e);
						} catch (InvalidKeyException e) {
							throw new AXSecurityException(e);
						} catch (CertificateException e) {
							throw new AXSecurityException(e);
						}
					}
				}

				// Stops once the run ends at the last index; whatever order the list then has is
				// returned.
				if (head == certs.length - 1)
					break; // got the whole chain

				// A full pass with no new link closes the run, and a new run starts at the next
				// index. The loop ends when that index is the last one, because a single cert
				// cannot be paired.
				if (!chained) {
					// try finding unchained certs pairs.
					if (++head == certs.length - 1)
						break;

					start_point = head;
					Cert entity = (Cert) certList.get(start_point);
					entityIssuer = entity.getIssuerDN();
					entitySubject = entity.getSubjectDN();
				}
			}

			return (Cert[]) certList.toArray(certs);
		}

		return certs;
	}

	/**
	 * Reverses the order of certificates in the array, in-place
	 * 
	 * @param certs
	 *            array of certificates.
	 */
	public static void reverseCertChain(Cert[] certs) {
		Cert tmp;
		int i, j, size;

		// Swaps mirrored pairs up to half the length; with an odd length the middle cert stays
		// put. A null array throws NullPointerException.
		for (i = 0, size = certs.length, j = size / 2; i < j; i++) {
			tmp = certs[i];

			certs[i] = certs[size - i - 1];
			certs[size - i - 1] = tmp;
		}
	}

	public static Cert[] completeChain(Cert cert,
			TrustedCerts trustedCertStore, boolean selfSignAllowed)
			throws AXSecurityException {
		// don't complete self-signed chains.
		if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
			return new Cert[] { cert };
		}

		// try completing the chain.
		Principal dn = cert.getIssuerDN();
		boolean certRootFound = false;
		ArrayList link = new ArrayList();

		link.add(cert);

		if (trustedCertStore != null) {
			while (true) {
				boolean found = false;
				// The whole store is searched again for every link. The first cert whose subject
				// matches is taken, with no signature check.
				Iterator nextChain = trustedCertStore.getCertificates(null);

				while (nextChain.hasNext()) {
					Cert nextLink = (Cert) nextChain.next();

					if (nextLink.getSubjectDN().equals(dn)) {
						found = true;
						link.add(nextLink);
						dn = nextLink.getIssuerDN();
						// Stops at a self-signed store cert. If the store holds certs whose
						// issuers form a loop without one, this loop never ends.
						certRootFound = dn.equals(nextLink.getSubjectDN());

						break;
					}
				}

				// With a null store certRootFound stays false, so the call throws unless
				// selfSignAllowed is true.
				if (found == false || certRootFound == true)
					break;
			}
		}

		// check to see if chain could not be completed from
		// trusted cert store.
		if (selfSignAllowed == false && certRootFound == false) {
			throw new AXSecurityException(
					"certificate chain could not be completed from trusted store.");
		}

		Object a[] = link.toArray();
		Cert[] certs = new Cert[a.length];

		System.arraycopy(a, 0, certs, 0, a.length);

		return certs;
	}

	public static Properties getCertificateProperties(Cert cert)
			throws AXSecurityException {
		if (null == cert)
			throw new AXSecurityException(
					"can't get properties on null certificate");

		X509Certificate x509Cert = cert.getCertificate();

		Properties data = new java.util.Properties();

		DateFormat dfm = DateFormat.getDateInstance();

		// Each value goes in as a String under the public key-name constants. Dates use the
		// default locale's date format with no time part.
		data.put(FINGERPRINT, CertUtils.toHexString(cert.getFingerprint()));

		data.put(ISSUER, x509Cert.getIssuerDN().getName());
		data.put(SUBJECT, x509Cert.getSubjectDN().getName());
		data.put(NOTAFTER, dfm.format(x509Cert.getNotAfter()));
		data.put(NOTBEFORE, dfm.format(x509Cert.getNotBefore()));
		data.put(PUBLIC_KEY, CertUtils.toHexString(x509Cert.getPublicKey()
				.getEncoded()));
		data.put(
				SERIAL_NUMBER,
				CertUtils.toHexString(x509Cert.getSerialNumber().toByteArray()));
		data.put(SIG_ALG, x509Cert.getSigAlgName());
		data.put(SIGNATURE, CertUtils.toHexString(x509Cert.getSignature()));
		data.put(VERSION, Integer.toString(x509Cert.getVersion()));

		return data;
	}

	/**
	 * Writes uppercase hex with a space after every two bytes. An odd-length input first gets a
	 * "00" so the grouping is counted as if a leading zero byte were there. For example,
	 * {0x01,0x02,0x03} gives "0001 0203".
	 */
	static String toHexString(byte[] finger) {
		boolean isOdd = false;
		int size = finger.length;

		if ((finger.length % 2) == 1) {
			isOdd = true;
			size++;
		}

		// Capacity is a size hint only: two chars per byte plus room for the separators.
		int s = (size * 2) + ((size * 2) / 4);
		StringBuilder fp = new StringBuilder(s);

		if (isOdd)
			fp.append("00");

		for (int idx = 0; idx < finger.length; idx++) {
			int leftnibble = (finger[idx] & 0xF0) >> 4;
			int rightnibble = (finger[idx] & 0x0F);
			fp.append(Character.toUpperCase(Character.forDigit(leftnibble, 16)));
			fp.append(Character.toUpperCase(Character
					.forDigit(rightnibble, 16)));

			// The odd padding shifts the grouping by one byte. The second condition keeps a space
			// off the end.
			if ((((idx + 1) + (isOdd ? 1 : 0)) % 2) == 0
					&& (idx + 1) < finger.length)
				fp.append(' ');
		}
		return fp.toString();
	}

	public static byte[][] pem2der(InputStream is, String header)
			throws IOException {
		LineNumberReader r = new LineNumberReader(new InputStreamReader(is));
		StringBuffer pem = new StringBuffer();

		// With no header, any BEGIN/END line matches. With one, the header is added straight after
		// "-----BEGIN" with no space, so a caller must supply any leading space in header.
		String first = "-----BEGIN";
		String last = "-----END";
		if (header != null) {
			first = first + header + "-----";
			last = last + header + "-----";
		}
		String thisLine;
		String nextLine;
		ArrayList x509s = new ArrayList();

		while ((thisLine = r.readLine()) != null) {
			// Text outside BEGIN/END blocks is ignored. Leading and trailing whitespace on each
			// line is trimmed before matching and before the body is gathered.
			if (thisLine.trim().startsWith(first)) {
				while ((nextLine = r.readLine()) != null
						&& !nextLine.trim().startsWith(last))
					pem.append(nextLine.trim());
				// A block with no body, or a BEGIN marker with no body left in the file, adds no
				// entry.
				if (pem.length() == 0)
					continue;
				x509s.add(Base64.decode(pem.toString()));
				pem.setLength(0);

				// End of input reached inside a block: that block was still decoded, and no
				// further lines remain.
				if (nextLine == null)
					break;
			}
		}

		byte[][] der = new byte[x509s.size()][];

		return (byte[][]) x509s.toArray(der);
	}

	public static byte[] derToPem(byte[] derEncoded, String heading,
			String trailer) throws AXSecurityException {
		return SecurityConfig.getInstance().derToPem(derEncoded, heading,
				trailer);
	}

	public static Cert[] streamToCerts(InputStream is) throws IOException,
			AXSecurityException {
		// Init runs before any parsing so the factories below have their configuration.
		SecurityConfig.init();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] lbuf = new byte[4096];
		int n = -1;

		// Reads to end of stream. A read of zero also stops the loop, as end of input does.
		while ((n = is.read(lbuf)) > 0) {
			bos.write(lbuf, 0, n);
		}

		// Binary input is tried as PKCS7, then NETSCAPE, then a single DER cert. Failures fall
		// through silently, and the same bytes are then parsed as PEM, which throws.
		if (!isPEM(bos.toByteArray())) {

			try {
				try {
					TrustedCerts pkcs7 = TrustedCertsFactory.createTrustedCerts(
							new ByteArrayInputStream(bos.toByteArray()), "PKCS7");
					
					return pkcs7.getCertificateList();
				} catch (AXSecurityException ex) {
				} catch (IOException ex) {
				}

				try {
					TrustedCerts ns = TrustedCertsFactory.createTrustedCerts(
							new ByteArrayInputStream(bos.toByteArray()),
							"NETSCAPE");
					
					return ns.getCertificateList();
				} catch (AXSecurityException ex) {
				} catch (IOException ex) {
				}

				Cert cert = null;

				cert = CertFactory.createCert(new ByteArrayInputStream(bos
						.toByteArray()));
				return new Cert[] { cert };
			} catch (Exception ex) {
			}
		}

		try {
			byte[][] derEncodings = pem2der(new ByteArrayInputStream(bos
					.toByteArray()), null);

			// An empty result, such as non-PEM input or no BEGIN blocks, ends as the
			// AXSecurityException below.
			if ((null == derEncodings) || (derEncodings.length == 0)) {
				throw new Exception("Error in converting pem to der ");
			}

			ArrayList certs = new ArrayList();

			for (int i = 0; i < derEncodings.length; i++) {
				Cert[] theCerts = null;

				// Each PEM block may itself be a PKCS7 or NETSCAPE bundle, so one block can add
				// several certs; a single cert is the last resort.
				try {
					TrustedCerts pkcs7 = TrustedCertsFactory.createTrustedCerts(
							new ByteArrayInputStream(derEncodings[i]), "PKCS7");
					theCerts = pkcs7.getCertificateList();
				} catch (AXSecurityException ex) {
				} catch (IOException ex) {
				}

				if (null == theCerts) {
					// try netscape cert format
					try {
						TrustedCerts ns = TrustedCertsFactory
								.createTrustedCerts(new ByteArrayInputStream(
										derEncodings[i]), "NETSCAPE");
						theCerts = ns.getCertificateList();
					} catch (AXSecurityException ex) {
					} catch (IOException ex) {
					}
				}

				if (null == theCerts) {
					Cert cert = CertFactory
							.createCert(new ByteArrayInputStream(
									derEncodings[i]));
					theCerts = new Cert[] { cert };
				}

				if (theCerts != null)
					for (int x = 0; x < theCerts.length; x++)
						certs.add(theCerts[x]);
			}

			Cert[] loadedCerts = new Cert[certs.size()];

			return (Cert[]) certs.toArray(loadedCerts);

		} catch (Exception e) {
			throw new AXSecurityException(
					"No certificates encoded in supported ways were found", e);
		}
	}

	public static Cert[] convertCertificateList(
			X509Certificate[] sunCerts)
			throws AXSecurityException {
		Cert[] axSecCerts = new Cert[sunCerts.length];

		for (int i = 0; i < sunCerts.length; i++) {
			axSecCerts[i] = CertFactory.createCert(sunCerts[i]);
		}

		return axSecCerts;
	}

	public static Cert[] convertCertificateList(
			Certificate[] sunCerts)
			throws AXSecurityException {
		Cert[] axSecCerts = new Cert[sunCerts.length];

		for (int i = 0; i < sunCerts.length; i++) {
			axSecCerts[i] = CertFactory.createCert(sunCerts[i]);
		}

		return axSecCerts;
	}

	public static X509Certificate[] convertCertificateList(
			Cert[] axSecCerts) throws AXSecurityException {
		X509Certificate[] sunCerts = new X509Certificate[axSecCerts.length];

		for (int i = 0; i < axSecCerts.length; i++) {
			sunCerts[i] = axSecCerts[i].getCertificate();
		}

		return sunCerts;
	}

	public static String getCertificateDescription(Cert cert)
			throws AXSecurityException {
		Properties properties = getCertificateProperties(cert);

		// Builds text such as "with issuer CN=X and serial number 0102".
		return new StringBuilder("with issuer ").append(
				properties.get(ISSUER)).append(" and serial number ").append(
				properties.get(SERIAL_NUMBER)).toString();
	}

	public static String getCertificateDescription(
			X509Certificate certificate)
			throws AXSecurityException {

		return getCertificateDescription(CertFactory.createCert(certificate));
	}

	public static void export(Cert cert, OutputStream os, int encoding)
			throws AXSecurityException {
		X509Certificate x509Cert = cert.getCertificate();
		byte[] certEnc = null;

		try {
			// Codes 1, 2, 3 and 8 are accepted here; 4 belongs to the array overload. All errors,
			// the invalid code included, reach the caller wrapped a second time by the catch
			// below.
			switch (encoding) {
			case Identity.EXPORT_FORMAT_DER_ENCODED_BINARY_X_509: // DER
				certEnc = x509Cert.getEncoded();
				os.write(certEnc, 0, certEnc.length);
				break;
			case Identity.EXPORT_FORMAT_BASE64_ENCODED_X_509: // PEM
				certEnc = SecurityConfig.getInstance().derToPem(
						x509Cert.getEncoded(), PEM_BEGIN_TEXT, PEM_END_TEXT);
				os.write(certEnc, 0, certEnc.length);
				break;
			case Identity.EXPORT_FORMAT_PKCS_7: { // PKCS7
				TrustedCertsFactory.createTrustedCerts(
						new X509Certificate[] { x509Cert })
						.write(os, "PKCS7");				
			}
				break;
			case Identity.EXPORT_FORMAT_BASE64_ENCODED_X_509_WITH_NEWLINE: // PEM with own bounds and fixed line length
				// Re-wraps the base64 body to 64-char lines ending in CRLF, with fixed BEGIN/END
				// CERTIFICATE lines. For example, a 100-char body becomes lines of 64 and 36.
				byte[] certPEMEnc = SecurityConfig.getInstance().derToPem(
						x509Cert.getEncoded(), null, null);
				//write pem header
				os.write(PEM_BEGIN_BYTES);
				os.write(LINE_BREAK_BYTES);
				// remove carriage return and new line characters and write the
				// remaining bytes line by line, each line contains 64 characters
				int linePrinted = 0;
				int maxCharactersInOneLine = Identity.BASE64_ENCODED_X_509_LINE_LENGTH;
				int index = 0;
				while (index < certPEMEnc.length)
				{
					// A line break is written only before a further data char, so a full final
					// line gets its CRLF from the check after the loop, not here.
					if (linePrinted !=0 && linePrinted % maxCharactersInOneLine == 0)
					{
						os.write(LINE_BREAK_BYTES);
						linePrinted = 0;
					}
					else if (certPEMEnc[index] == '\r'|| certPEMEnc[index] == '\n')
					{
						index++;
					}
					else
					{
						os.write(certPEMEnc[index]);
						index++;
						linePrinted++;
					}
				}
				if (linePrinted !=0)
				{
					os.write(LINE_BREAK_BYTES);
				}
				//write pem footer
				os.write(PEM_END_BYTES);
				os.write(LINE_BREAK_BYTES);
				break;
			default:
				throw new AXSecurityException("invalid export format: "
						+ encoding);
			}
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	public static void export(Cert[] certs, OutputStream os, int encoding)
			throws AXSecurityException {
		try {
			switch (encoding) {
			case Identity.EXPORT_FORMAT_PKCS_7_WITH_ALL_CERTS_IN_PATH: { // PKCS7
				TrustedCerts tc = TrustedCertsFactory
						.createTrustedCerts(CertUtils.convertCertificateList(certs));
				tc.write(os, "PKCS7");
			}
				break;

			default:
				throw new AXSecurityException("invalid export format: "
						+ encoding);
			}
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	public static Cert[] insertAndVerifyChain(Cert peerCert, Cert[] peerChain)
			throws AXSecurityException {
		Cert[] checkedChain = null;

		// If both arguments are null, nothing is verified and null comes back.
		if ((peerCert != null) || (peerChain != null)) {

			// put the peer cert in front of the chain unless it is already there
			if (peerChain == null) {
				checkedChain = new Cert[1];
				checkedChain[0] = peerCert;
			} else {
				// The peer cert is prepended unless it equals the chain's first entry. When
				// peerCert is null the chain is verified as given.
				if ((peerCert != null) && !peerCert.equals(peerChain[0])) {
					checkedChain = new Cert[peerChain.length + 1];

					checkedChain[0] = peerCert;

					for (int x = 0; x < peerChain.length; x++)
						checkedChain[x + 1] = peerChain[x];
				} else {
					checkedChain = peerChain;
				}
			}

			CertChainVerifier.verify(null, checkedChain, null);
		}

		return checkedChain;
	}

	/**
	 * Checks if the given certificate is meant for signing.
	 * 
	 * @param cert
	 *            The certificate to be checked.
	 * 
	 * @return <tt>true</tt> if the certificate is a signing certificate,
	 *         <tt>false</tt> otherwise.
	 */
	public static boolean canSign(Cert cert) throws AXSecurityException {
		// Matches canVerify: either the digital signature or the non-repudiation bit is enough.
		if (!CertUtils.checkKeyUsage(cert, CertUtils.DIGITAL_SIGNATURE)) {
			if (!CertUtils.checkKeyUsage(cert, CertUtils.NON_REPUDIATION)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the given certificate is meant for encryption.
	 * 
	 * @param cert
	 *            The certificate to be checked.
	 * 
	 * @return <tt>true</tt> if the certificate is a encryption certificate,
	 *         <tt>false</tt> otherwise.
	 */
	public static boolean canEncrypt(Cert cert) throws AXSecurityException {
		if (!CertUtils.checkKeyUsage(cert, CertUtils.DATA_ENCIPHERMENT)) {
			if (!CertUtils.checkKeyUsage(cert, CertUtils.KEY_ENCIPHERMENT))
				return false;
		}
		return true;
	}

	/**
	 * Checks if the given certificate is meant for data verification.
	 * 
	 * @param cert
	 *            The certificate to be checked.
	 * 
	 * @return <tt>true</tt> if the certificate is a data verification
	 *         certificate, <tt>false</tt> otherwise.
	 */
	public static boolean canVerify(Cert cert) throws AXSecurityException {
		if (!CertUtils.checkKeyUsage(cert, CertUtils.DIGITAL_SIGNATURE)) {
			if (!CertUtils.checkKeyUsage(cert, CertUtils.NON_REPUDIATION)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the given certificate is meant for signing.
	 * 
	 * @param cert
	 *            The certificate to be checked.
	 * 
	 * @return <tt>true</tt> if the certificate is a signing certificate,
	 *         <tt>false</tt> otherwise.
	 */
	public static boolean canSign(X509Certificate cert)
			throws AXSecurityException {
		if (!CertUtils.checkKeyUsage(cert, CertUtils.DIGITAL_SIGNATURE)) {
			if (!CertUtils.checkKeyUsage(cert, CertUtils.NON_REPUDIATION))
				return false;
		}
		return true;
	}

	/**
	 * Checks if the given certificate is meant for encryption.
	 * 
	 * @param cert
	 *            The certificate to be checked.
	 * 
	 * @return <tt>true</tt> if the certificate is a encryption certificate,
	 *         <tt>false</tt> otherwise.
	 */
	public static boolean canEncrypt(X509Certificate cert)
			throws AXSecurityException {
		if (!CertUtils.checkKeyUsage(cert, CertUtils.DATA_ENCIPHERMENT)) {
			if (!CertUtils.checkKeyUsage(cert, CertUtils.KEY_ENCIPHERMENT))
				return false;
		}
		return true;
	}

	/**
	 * Checks if the given certificate is meant for data verification.
	 * 
	 * @param cert
	 *            The certificate to be checked.
	 * 
	 * @return <tt>true</tt> if the certificate is a data verification
	 *         certificate, <tt>false</tt> otherwise.
	 */
	public static boolean canVerify(X509Certificate cert)
			throws AXSecurityException {
		if (!CertUtils.checkKeyUsage(cert, CertUtils.DIGITAL_SIGNATURE)) {
			if (!CertUtils.checkKeyUsage(cert, CertUtils.NON_REPUDIATION))
				return false;
		}
		return true;
	}

	/**
	 * Checks the key usage value of a certificate at specific offset, and
	 * returns true or false based on that. A value of true indicates that the
	 * certificate supports the key usage represented by the offset.
	 * 
	 * @param cert
	 *            Certificate in which the key usage is checked
	 * @param offset
	 *            one of the static values of CertUtils
	 * 
	 * @return boolean true if key usage is supported, false otherwise
	 * 
	 * @throws AXSecurityException
	 */
	public static boolean checkKeyUsage(Cert cert, int offset)
			throws AXSecurityException {
		return CertUtils.checkKeyUsage(cert.getCertificate(), offset);
	}

	/**
	 * Checks the key usage value of a certificate at specific offset, and
	 * returns true or false based on that. A value of true indicates that the
	 * certificate supports the key usage represented by the offset. A
	 * certificate without key usage supports every usage.
	 * 
	 * @param cert
	 *            Certificate in which the key usage is checked
	 * @param offset
	 *            one of the static values of CertUtils
	 * 
	 * @return boolean true if key usage is supported, false otherwise
	 * 
	 * @throws AXSecurityException
	 */
	public static boolean checkKeyUsage(X509Certificate cert,
			int offset) throws AXSecurityException {
		boolean[] usage = null;

		usage = cert.getKeyUsage();

		// A cert with no key usage extension allows every usage, and offset goes unchecked.
		if (usage == null) {
			return true;
		}

		// Only offsets 0 to 8 are accepted. The array may be shorter than nine entries, in which
		// case indexing throws ArrayIndexOutOfBoundsException.
		switch (offset) {
		case CertUtils.DIGITAL_SIGNATURE:
		case CertUtils.NON_REPUDIATION:
		case CertUtils.KEY_ENCIPHERMENT:
		case CertUtils.DATA_ENCIPHERMENT:
		case CertUtils.KEY_AGREEMENT:
		case CertUtils.KEY_CERT_SIGN:
		case CertUtils.CRL_SIGN:
		case CertUtils.ENCIPHER_ONLY:
		case CertUtils.DECIPHER_ONLY:
			break;
		default:
			throw new AXSecurityException(new IllegalArgumentException());
		}

		return usage[offset];
	}

	public static boolean isPEM(byte[] certBytes) {
		int i = 0;
		int count = 0;

		// Input counts as PEM when five '-' chars come first with only whitespace before them.
		// Whitespace between the dashes is also skipped. Empty or all-whitespace input is not PEM.
		while (i < certBytes.length) {
			if (Character.isWhitespace((char) certBytes[i])) {
				i++;
				continue;
			} else if ((char) certBytes[i] == '-') {
				count++;

				if (count == 5)
					return true;
			} else
				return false;

			i++;
		}

		return false;
	}
}
