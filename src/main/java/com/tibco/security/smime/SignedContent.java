package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.Multipart;

/*
 * Signed content, part of the abstraction layer over the supported
 * S/MIME providers.
 */
public interface SignedContent 
{
	//
    // Initialize the SignedContent object
    //
    void init(int type) throws AXSecurityException;
    //
    // Sign the content
    //
    void sign(Identity id, final String hashAlgID) throws AXSecurityException;
    //
    // Sign the content
    //
    void sign(Identity id, final String hashAlgID, final String signingScheme) throws AXSecurityException;
    //
    // Set the content in order to sign it
    //
    void setContent(Object content, String contentType) throws AXSecurityException;
    //
    // Set the content in order to sign it
    //
    void setContent(Multipart mbp) throws AXSecurityException;
    //
    // Set the content in order to sign it
    //
    void setContent(Object content) throws AXSecurityException;
    //
    // Sets the content content transfer encoding used in outputting the content.
    //
    void setContentContentTransferEncoding(String encoding);
    //
    // Get the data handler of the signed object
    //
    DataHandler getDataHandler()  throws AXSecurityException;
    //
    // Sets the data handler, normally you would get the data handler from a SignedContent
    // and use it here
    //
    void setDataHandler(final DataHandler dh) throws AXSecurityException;
    //
    // Get the certificates used on this signature
    //
    Cert[] getCertificates()  throws AXSecurityException;
    //
    // Verify the signature, return the certificate.
    //
    Cert verify()  throws AXSecurityException;
    //
    // Verify the signature againt the certificate
    //
    void	verify(Cert	cert)  throws AXSecurityException;            
    //
    // Write output object to the stream, using the given contentTransferEncoding
    //
    void output(OutputStream out, String contentTransferEncoding) throws AXSecurityException, IOException;
    //
    // Get the content of the signed object
    //
    Object getContent() throws AXSecurityException;
    //
    // Get the message digest for the content for the given certificate
    //
    byte[] getMessageDigest(Cert cert) throws AXSecurityException;
    //
    // Return the vendor signed object
    //
    
    Object getVendorSignedObject();

    /**
     * The MIME content type of the signed object, as each provider reports it.
     */
    String getContentType();

	/**
	 * Headers to set on the inner content part before it is signed.
	 */
	void setContentContentHeaders(Header[] headers) throws AXSecurityException;
}
