/*
 * Keeps a set of trusted certificates as an array of Cert. The array can be loaded from a PKCS#7
 * SignedData stream or from a given chain, grown one certificate at a time, searched by subject
 * name, and written back out as PKCS#7. Each init, addCertificate and dispose ends by calling the
 * superclass invalidate(). The array reference is replaced, not edited in place, so a result taken
 * earlier from getCertificateList keeps its old contents.
 */
package com.tibco.security.impl.ibm;

import com.ibm.security.pkcs7.Content;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.impl.SimpleTrustedCerts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class TrustedCertsImpl extends SimpleTrustedCerts implements
		TrustedCerts {
	private static final long serialVersionUID = 8201341751055222542L;
	/**
	 * Starts empty so addCertificate and getUserCertificate work before any init; the first
	 * addCertificate then yields a one-element array.
	 */
	Cert[] certs = new Cert[0];
	CertificateFactory cf = null;
	public TrustedCertsImpl() {
	}

	public void init(Cert[] certChain) throws AXSecurityException {
		 initCertificateFactory();
         // The caller's array is kept as it is, not copied.
         certs = certChain;
		invalidate();
	}

	public void init(InputStream certFile, String certFormat)
			throws IOException, AXSecurityException {
		byte[] byteBuf = new byte[4096];
		int nRead = 0;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Reads the whole stream in 4096-byte chunks until read returns 0 or -1, so ContentInfo
		// parses the complete encoding.
		while((nRead = certFile.read(byteBuf))>0){
			bout.write(byteBuf,0,nRead);
		}
		ContentInfo ci = new ContentInfo(bout.toByteArray());
		Content content = ci.getContent();
		if(!(content instanceof SignedData)){
			throw new AXSecurityException("error: input is not of typed SignedData");
		}
		SignedData sd = (SignedData)content;
		Certificate[] signedCerts = sd.getCertificates();
		certs = new Cert[signedCerts.length];
		for(int i=0;i<signedCerts.length;i++){
			// Each embedded certificate is cast to X509Certificate before being wrapped by
			// CertFactory.
			certs[i] = CertFactory.createCert((X509Certificate)signedCerts[i]);
		}
		invalidate();
	}

	void initCertificateFactory() throws AXSecurityException{
        // Created once and reused on later init calls.
        if(cf == null){
    		try {
    			cf = CertificateFactory.getInstance("X.509");
    		} catch (Exception e) {
    			throw new AXSecurityException(e);
    		}
        }
	}
	public void addCertificate(Cert cert) throws AXSecurityException {
		// Copies into an array one element longer; duplicates are not checked, so adding the same
		// cert twice leaves two entries.
		Cert[] newCerts = new Cert[certs.length+1];
		for(int i=0;i<certs.length;i++){
			newCerts[i] = certs[i];
		}
		newCerts[certs.length] = cert;
		certs = newCerts;
		invalidate();
	}

	public Cert[] getCertificateList() {
		return certs;
	}

	public Cert getUserCertificate(String issuerDN)
			throws AXSecurityException {
		synchronized(certs){
			for(int i=0;i<certs.length;i++){
				Cert cert = certs[i];
				try {
					// Only an exact string match on the subject DN name counts; expired or
					// not-yet-valid matches fall into the empty catches and the loop goes on, so a
					// later valid entry with the same name can still be returned.
					if(!cert.getSubjectDN().getName().equals(issuerDN))
						continue;
					cert.getCertificate().checkValidity();
					return cert;
				} catch (CertificateExpiredException e) {
				} catch (CertificateNotYetValidException e) {
				}
			}
			// Reached when nothing matches or every match is outside its validity period.
			throw new AXSecurityException("certificate for issuer "+
					issuerDN + " not found.");
		}
	}

	public void write(OutputStream out, String format) throws IOException,
			AXSecurityException {
        // Only the exact string "PKCS7" is accepted.
        if(!format.equals("PKCS7"))
        	throw new AXSecurityException("format "+format+" not supported.");
        
        // The certificates go into a SignedData, wrapped in ContentInfo and DER-encoded straight
        // onto out.
        SignedData sdata = new SignedData(CertUtils.convertCertificateList(certs), null);
        ContentInfo cinf = new ContentInfo(sdata);
        cinf.encode(out);
	}

	public void dispose() {
		invalidate();
	}

}
