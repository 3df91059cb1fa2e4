package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.impl.SimpleTrustedCerts;

import iaik.pkcs.NetscapeCertList;
import iaik.pkcs.PKCS7CertList;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/***
 * TrustedCertsImpl is an Entrust specific implementation of
 * com.tibco.security.TrustedCerts.
 *
 ***/

public class TrustedCertsImpl extends SimpleTrustedCerts implements TrustedCerts
{
    private static final long serialVersionUID = 1L;
    /**
     * Starts as an empty array, so length checks work before any init.
     */
    Cert[] certChain = new Cert[0];
    
    /**
     * initializes the TrustedCerts object with input data, which can be of multiple
     * formats depending on the String typeString.
     *
     * @param in The binary data contained in the TrustedCerts representation.
     * @param typeString Specifies the input format ("PKCS7" or "NETSCAPE").
     */
    public void init(InputStream in, String typeString)
        throws IOException, AXSecurityException
    {
        try {
        	X509Certificate[] iaikCerts;
        	// "PKCS7" matches in any case, "NETSCAPE" only in upper case; write() requires exact
        	// case for both.
        	if (typeString.equalsIgnoreCase("PKCS7")) {
	            PKCS7CertList chainList = new PKCS7CertList(new BufferedInputStream(in));
	            iaikCerts = chainList.getCertificateList();
        	}
        	else if (typeString.equals("NETSCAPE")) {
	            NetscapeCertList chainList = new NetscapeCertList(new BufferedInputStream(in));
	            iaikCerts = chainList.getCertificateList();
        	}
        	else {
	        	throw new AXSecurityException("unrecognized TrustedCerts type: " + typeString);
	        }
        	// The message names PKCS#7 even when the input was NETSCAPE.
        	if (iaikCerts == null) {
        		throw new AXSecurityException("No certificates were found in PKCS#7 input stream");
        	}
        	certChain = CertUtils.convertCertificateList(iaikCerts);
        }
        catch(Exception e) {
                // AXSecurityException from the checks above passes through unchanged; anything
                // else is wrapped.
                if (e instanceof AXSecurityException) {
                    throw (AXSecurityException)e;
                }
                else {
                    throw new AXSecurityException(e);
                }
        }
    
        // Reached only on success, so a failed init keeps the previous chain; every change to
        // certChain is followed by invalidate().
        invalidate();
    }

    /**
     * initializes the TrustedCerts object with a given X509 certificate chain
     *
     * @param certChain An array of x509 certificates.
     */
    public void init(Cert[] certChain)
        throws AXSecurityException
    {
        // The array is stored as given, not copied; a null array makes later addCertificate and
        // write fail with NullPointerException.
        this.certChain = certChain;
        invalidate();
    }

    /**
     * Appends a X509 certificate to these trusted certs.
     *
     * @param cert The X509 certificate.
     */
    public void addCertificate(Cert cert)
        throws AXSecurityException
    {
        // Both branches build a new array, so an array passed to init or returned by
        // getCertificateList is never modified here.
        if (certChain.length > 0) {
            Cert[] temp = new Cert[certChain.length + 1];
            System.arraycopy(certChain, 0, temp, 0, certChain.length);
            temp[certChain.length] = cert;
            certChain = temp;
        }
        else {
            certChain = new Cert[1];
            certChain[0] = cert;
        }

        invalidate();
    }

    /**
     * Returns an array of X509 certificates known to be trusted.
     *
     * @return An array of X509 certificates.
     */
    public Cert[] getCertificateList()
    {
        // Returns the internal array, not a copy.
        return certChain;
    }

    /**
     * A convenience method for writing to PKCS#7 stream.
     *
     * @param outStream The output stream to which encoded data will be written.
     */
    public void toPKCS7(OutputStream outStream)
        throws IOException, AXSecurityException
    {
        write(outStream, "PKCS7");
    }

    /**
     * Write the content of this object to a stream.
     *
     * @param outStream The output stream to which encoded data will be written.
     * @param typeOfEncoding "PKCS7" or "NETSCAPE".
     */
    public void write(OutputStream outStream, String typeOfEncoding)
        throws IOException, AXSecurityException
    {
        // convert chain to iaik format:
        iaik.x509.X509Certificate[] iaikChain = new iaik.x509.X509Certificate[certChain.length];
        for (int i = 0; i < certChain.length; i++)
        {
            // Each Cert must wrap an IAIK certificate, or a ClassCastException occurs before
            // anything is written.
            iaikChain[i] = (iaik.x509.X509Certificate)certChain[i].getContents();
        }
        
        // An unknown encoding is rejected only after conversion, and nothing is written to the
        // stream.
        if (typeOfEncoding.equals("PKCS7")) {
	        PKCS7CertList cList = new PKCS7CertList();
	        cList.setCertificateList(iaikChain);
	        cList.writeTo(outStream);
        }
        else if (typeOfEncoding.equals("NETSCAPE")) {
	        NetscapeCertList cList = new NetscapeCertList();
	        cList.setCertificateList(iaikChain);
	        cList.writeTo(outStream);
        }
        else {
            throw new AXSecurityException("invalid write format for TrustedCerts : " + typeOfEncoding);
        }
    }

    /**
     * Invalidates this object.
     */
    public void dispose() { invalidate(); }

}
