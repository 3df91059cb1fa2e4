/*
 * Shared base for identities that draw signing and encryption key material from a KeyStore and
 * export certificates in several formats. extractKeyMaterial walks the keystore's private-key
 * entries, classifies each leaf certificate with isSigningCert and isEncryptionCert, both built on
 * hasKeyUsage, and keeps the last matching key and chain for each role. It also stores the
 * keystore in the keyStore field. export reads the chains back through getSigningCertChain and
 * getEncryptionCertChain and writes the chosen format, leaving PKCS#12 output to writeKeyData in
 * subclasses.
 */
package com.tibco.security.impl.certs;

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
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseIdentity implements Identity 
{
    //the category name is specified explicitly rather than
    //derived from this class's package
    protected static final Logger log =
	    LoggerFactory.getLogger("com.tibco.security.impl.np." + "BaseIdentity");

    /**
     * Indexes into the boolean array from X509Certificate.getKeyUsage, matching the bit positions
     * of the KeyUsage BIT STRING listed in hasKeyUsage.
     */
    protected final static int KU_DIGITAL_SIGNATURE = 0;
    protected final static int KU_NON_REPUDIATION = 1;
    protected final static int KU_KEY_ENCIPHERMENT = 2;
    protected final static int KU_DATA_ENCIPHERMENT = 3;
    protected final static int KU_KEY_AGREEMENT = 4;
    protected final static int KU_KEY_CERT_SIGN = 5;
    protected final static int KU_CRL_SIGN = 6;
    protected final static int KU_ENCIPHER_ONLY = 7;
    protected final static int KU_DECIPHER_ONLY = 8;

    /**
     * Returned by getType; starts null.
     */
    protected String type = null;
    /**
     * Holds the result of extractKeyMaterial; a field stays null when no entry qualified for that
     * role.
     */
    protected class KeyMaterial 
    {
	public Cert[] signingCerts;
	public Cert[] encryptionCerts;
	public PK signingKey;
	public PK encryptionKey;
    }
    
    protected KeyStore keyStore = null;
    
    /**
     * Returns null for a null keystore, and also for a PKCS12 keystore whose key cannot be
     * recovered with the password; for other keystore types that failure is wrapped. Throws when
     * neither role yields a private key.
     */
    protected KeyMaterial extractKeyMaterial(KeyStore certKS,
	    char[] keystorePassword, String alias)
	    throws AXSecurityException 
    {

	if (certKS == null) {
	    return null;
	}

	// Stored before any entry is read, so the field changes even when this call later fails.
	keyStore = certKS;
	
	 KeyMaterial keyMaterial = new KeyMaterial();

	PrivateKey signingPrivateKey = null;
	PrivateKey encryptionPrivateKey = null;
	X509Certificate[] signingCertChain = null;
	X509Certificate[] encryptionCertChain = null;

	try {
	    ArrayList<Certificate> signingList = new ArrayList<Certificate>();
	    ArrayList<Certificate> encryptionList = new ArrayList<Certificate>();

	    // A null alias scans every entry, and the last matching entry wins for each role, both key
	    // and chain. A given alias limits the scan to that entry.
	    Enumeration<String> aliasesEnum = (alias == null) ? keyStore.aliases() : singleElementEnumeration(alias);
	    
	    while (aliasesEnum.hasMoreElements()) {
		String availAlias = aliasesEnum.nextElement();

		// Trusted-certificate and secret-key entries carry no private key and are skipped.
		if (!keyStore.entryInstanceOf(availAlias, KeyStore.PrivateKeyEntry.class))
		    continue;

		// The same password is used for every entry.
		PrivateKey availPk = (PrivateKey) keyStore.getKey(availAlias,
			keystorePassword);

		Certificate[] certs = keyStore.getCertificateChain(availAlias);

		if (certs == null)
		    continue;
		
		/*
		 * check for key usage extensions in the first cert to decide how
		 * to use its key.
		 */
		if (isSigningCert(CertFactory.createCert((X509Certificate)certs[0]))) 
		{
		    // A certificate can match both roles, e.g. one with no KeyUsage extension, so one key
		    // and chain may fill both. Clearing first keeps only the latest matching entry's
		    // chain.
		    signingPrivateKey = availPk;
		    signingList.clear();
		    for (int i = 0; i < certs.length; i++) {
			signingList.add(certs[i]);
		    }
		}

		if (isEncryptionCert(CertFactory.createCert((X509Certificate)certs[0])))
		{
		    encryptionPrivateKey = availPk;
		    encryptionList.clear();
		    for (int i = 0; i < certs.length; i++) {
			encryptionList.add(certs[i]);
		    }

		}

	    }

	    signingCertChain = (signingList.isEmpty()) ? null
		    : (X509Certificate[]) signingList
			    .toArray(new X509Certificate[signingList.size()]);

	    // When both roles start with an equal leaf, the encryption chain reuses the signing array
	    // itself rather than a copy.
	    if (encryptionList.isEmpty()) {
		encryptionCertChain = null;
	    } else if (signingCertChain != null
		    && encryptionList.get(0).equals(signingList.get(0))) {

		encryptionCertChain = signingCertChain;
	    } else if (!encryptionList.isEmpty()) {
		encryptionCertChain = (X509Certificate[]) encryptionList
			.toArray(new X509Certificate[encryptionList.size()]);
	    }

	} catch (UnrecoverableKeyException e) {
	    // A PKCS12 keystore with an unrecoverable key yields null instead of an exception; any
	    // other type, and every other failure, is wrapped in AXSecurityException.
	    if ("PKCS12".equalsIgnoreCase(keyStore.getType())) {
		return null;
	    } else {
		throw new AXSecurityException(e);
	    }
	} catch (Exception e) {
	    throw new AXSecurityException(e);
	}

	/*
	 * Throw an exception if no useful key material was found.
	 */

	keyMaterial.signingCerts = signingCertChain == null ? null :  CertUtils.convertCertificateList(signingCertChain);
	keyMaterial.encryptionCerts = encryptionCertChain == null ? null : CertUtils.convertCertificateList(encryptionCertChain);

	keyMaterial.signingKey = signingPrivateKey == null ? null : PKFactory.createPK(signingPrivateKey);
	keyMaterial.encryptionKey = encryptionPrivateKey == null ? null : PKFactory.createPK(encryptionPrivateKey);
	
	

	if (encryptionPrivateKey == null && signingPrivateKey == null) {
	    log.info("No keys found in keystore"
		    + (alias == null ? "" : " for '" + alias + "'"));

	    throw new AXSecurityException("No keys found in keystore"
		    + (alias == null ? "" : " for '" + alias + "'"));
	}


	return keyMaterial;
    }
    
    /**
     * Signing means digitalSignature or nonRepudiation as judged by hasKeyUsage, which also
     * answers true when the certificate has no KeyUsage extension or allows client or server
     * authentication.
     */
    protected boolean isSigningCert(com.tibco.security.Cert cert) throws AXSecurityException 
    {

	/*
	 * if there are no key usage extensions assume cert is a signing cert.
	 */
	if (hasKeyUsage(cert, KU_DIGITAL_SIGNATURE)
		|| hasKeyUsage(cert, KU_NON_REPUDIATION)) {
	    return true;
	}

	return false;
    }



    /**
     * Lets a given alias go through the same loop as keyStore.aliases(): yields the element once,
     * then throws NoSuchElementException.
     */
    private static <T> java.util.Enumeration<T> singleElementEnumeration(final T element) 
    {

	return new java.util.Enumeration<T>() {
	    boolean fetched = false;

	    @Override
	    public boolean hasMoreElements() {
		return !fetched;
	    }

	    @Override
	    public T nextElement() {
		if (fetched)
		    throw new NoSuchElementException();
		fetched = true;
		return element;
	    }
	};

    }


    /**
     * Encryption means keyEncipherment or dataEncipherment, with the same fallbacks as
     * isSigningCert.
     */
    protected boolean isEncryptionCert(com.tibco.security.Cert cert) throws AXSecurityException
    {

	/*
	 * if there are no key usage extensions assume cert is an encryption cert.
	 */
	if (hasKeyUsage(cert, KU_DATA_ENCIPHERMENT) || hasKeyUsage(cert, KU_KEY_ENCIPHERMENT)) {
	    return true;
	}

	return false;
    }
    
    protected boolean hasDigitalSignatureUsage(Cert cert) throws AXSecurityException
    {
	    return hasKeyUsage(cert, KU_DIGITAL_SIGNATURE);
    }
    
    /**
     * Decides in order: no KeyUsage extension allows every use; a set bit allows it; otherwise
     * only an ExtendedKeyUsage holding server or client authentication allows it, and an
     * unparsable one also does. Example: KeyUsage with only keyEncipherment plus serverAuth makes
     * a certificate both a signing and an encryption certificate.
     */
    protected boolean hasKeyUsage(Cert cert, int usage)  throws AXSecurityException
    {

	X509Certificate jCert = cert.getCertificate();

	/*
	 * KeyUsage ::= BIT STRING { digitalSignature (0), nonRepudiation (1),
	 * keyEncipherment (2), dataEncipherment (3), keyAgreement (4),
	 * keyCertSign (5), cRLSign (6), encipherOnly (7), decipherOnly (8) }
	 */

	boolean[] keyUsage = jCert.getKeyUsage();
	if (keyUsage == null) {
	    /* no extensions so allow all uses */
	    return true;
	}
	if (keyUsage[usage]) {
	    /* caution, no extended checks */
	    return true;
	    /* check extended key usage */
	} else {
	    try {
		java.util.Collection<?> eKeyUsage = cert
			.getCertificate().getExtendedKeyUsage();

		if (eKeyUsage == null) {
		    return false;
		}
		/* Don't enforce use of signing purpose if unrestricted key */
		if (eKeyUsage.contains("1.3.6.1.5.5.7.3.1") || // IdKpServerAuth
			eKeyUsage.contains("1.3.6.1.5.5.7.3.2")) { // IdKpClientAuth

		    return true;

		}

	    } catch (CertificateParsingException e) {
		return true;
	    }

	}
	return false;

    }

    /**
     * Buffers the stream-based export in memory and returns its bytes.
     */
    @Override
    public byte[] export(int exportFormat, char[] exportPassword)
	    throws AXSecurityException {

	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	export(buffer, exportFormat, exportPassword);

	return buffer.toByteArray();

    }
    
    /**
     * Puts the encryption chain first, then moves the signing leaf to the front and appends the
     * signing chain's other certificates unless an equal one is already present. Example:
     * encryption [E, CA] and signing [S, CA] give [S, E, CA]. When both arguments are the same
     * array, only that chain is returned.
     */
    X509Certificate[] mergeCertChains(Cert[] signingCerts, Cert[] encryptionCerts)
	    throws Exception {

	java.util.ArrayList<java.security.cert.X509Certificate> chain = new java.util.ArrayList<java.security.cert.X509Certificate>();

	if (encryptionCerts != null) {
	    for (int i = 0; i < encryptionCerts.length; i++) {
		chain.add(encryptionCerts[i].getCertificate());
	    }
	}

	if (signingCerts != null && signingCerts != encryptionCerts) {

	    /*
	     * put signing cert at start in case there are no CA certs in the
	     * encrypting chain.
	     */
	    chain.remove(signingCerts[0].getCertificate());
	    // Removing first keeps the leaf from appearing twice if the encryption chain already held
	    // it.
	    chain.add(0, signingCerts[0].getCertificate());

	    for (int i = 1; i < signingCerts.length; i++) {
		java.security.cert.X509Certificate currCert = signingCerts[i]
			.getCertificate();
		boolean addCert = true;
		for (java.security.cert.X509Certificate tmpCert : chain) {
		    if (tmpCert.equals(currCert)) {
			addCert = false;
			break;
		    }
		}

		if (addCert) {
		    chain.add(signingCerts[i].getCertificate());
		}
	    }
	}

	return chain
		.toArray(new java.security.cert.X509Certificate[chain.size()]);

    }


    @Override
    public void export(OutputStream output, int exportFormat,
	    char[] exportPassword) throws AXSecurityException 
    {


	Cert[] signingCertChain = null;
	Cert[] encryptionCertChain = null;

	// A failure to read either chain is ignored and leaves it null, so one role alone is enough to
	// export.
	try {
	    encryptionCertChain = this.getEncryptionCertChain();
	} catch (AXSecurityException e) {
	}

	try {
	    signingCertChain = this.getSigningCertChain();
	} catch (AXSecurityException e) {
	}
	// An identity without a signing chain may hand back an empty one.
	if (signingCertChain != null && signingCertChain.length == 0) {
	    signingCertChain = null;
	}

	// The DER leaf is the signing leaf when present, otherwise the encryption leaf.
	X509Certificate leafCert = (signingCertChain != null) ? signingCertChain[0].getCertificate()
		: encryptionCertChain[0].getCertificate();

	try {

	    switch (exportFormat) {

	    // Full paths of both roles, merged by mergeCertChains.
	    case EXPORT_FORMAT_PKCS_7_WITH_ALL_CERTS_IN_PATH:

		TrustedCertsFactory.createTrustedCerts(mergeCertChains(signingCertChain,
			    encryptionCertChain)).write(output, "PKCS7");

		break;

	    case EXPORT_FORMAT_DER_ENCODED_BINARY_X_509:

		byte[] buf = leafCert.getEncoded();
		output.write(buf, 0, buf.length);

		break;

	    // Only the leaves; the encryption leaf is skipped when it equals the signing leaf.
	    case EXPORT_FORMAT_PKCS_7:

		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

		if (signingCertChain != null) {
		    certs.add(signingCertChain[0].getCertificate());
		}

		if (encryptionCertChain != null && (signingCertChain == null
			|| !encryptionCertChain[0].equals(signingCertChain[0]))) {
		    certs.add(encryptionCertChain[0].getCertificate());
		}

		 TrustedCertsFactory.createTrustedCerts(certs
			    .toArray(new X509Certificate[certs.size()])).write(output, "PKCS7");
	
		break;
	    // Both PKCS#12 formats go to writeKeyData with the export password.
	    case EXPORT_FORMAT_PKCS_12:
	    case EXPORT_FORMAT_PKCS_12_WITH_ALL_CERTS_IN_PATH:

		writeKeyData(output, exportPassword);

		break;

	    // Each distinct leaf is written as its own PEM block, signing first.
	    case EXPORT_FORMAT_BASE64_ENCODED_X_509:

		if (signingCertChain != null) {

		    buf = SecurityConfig.getInstance().derToPem(signingCertChain[0].getEncoded(),
			    "-----BEGIN CERTIFICATE-----",
			    "-----END CERTIFICATE-----");

		    output.write(buf, 0, buf.length);

		}

		if (encryptionCertChain != null && (signingCertChain == null
			|| !encryptionCertChain[0].equals(signingCertChain[0]))) {
		    buf = SecurityConfig.getInstance().derToPem(encryptionCertChain[0].getEncoded(),
			    "-----BEGIN CERTIFICATE-----",
			    "-----END CERTIFICATE-----");
		    output.write(buf, 0, buf.length);

		}

		break;
	    default:
		throw new AXSecurityException("invalid export format: "
			+ exportFormat);
	    }
	} catch (Exception e) {
	    // Every failure inside the switch, including an unknown format, reaches the caller as an
	    // AXSecurityException wrapping the original.
	    throw new AXSecurityException(e);
	}
    }
    /**
     * Subclasses write the private key data here; it is called for both PKCS#12 formats.
     */
    protected abstract void writeKeyData(OutputStream output, char[] exportPassword) throws IOException, AXSecurityException;

    @Override
    public String getType() {
	return type;
    }

}
