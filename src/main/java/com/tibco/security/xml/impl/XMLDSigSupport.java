package com.tibco.security.xml.impl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.security.xml.SignedInfo;
import com.tibco.security.xml.XMLDSigVerifier;
import com.tibco.security.xml.XMLTrustManager;

import java.io.InputStream;
import java.io.PrintStream;

import org.w3c.dom.Document;

/**
 * Interface controlling the operation of XML signing support.
 */
public interface XMLDSigSupport {

    /**
     * Returns an enveloped signature.
     *
     * @param object Object to sign.
     * @param objectID Signature Object Id
     * @param targetXMLPath where in document to put signature
     * @param log Possible stream to print messages to...
     */
    Document signEnveloped(
        Identity signer, Document object, SignedInfo signedInfo,
        String objectID, String targetXMLPath,
        int insertIndex, int keyInfoFlags,
        PrintStream log)
        throws AXSecurityException;

    /**
     * Returns a serialized signature.
     */
    byte[] serializeSignature (Document doc)
        throws AXSecurityException;

    /**
     * Returns a detached signature.
     *
     * @param object Object to sign.
     * @param objectID Signature Object Id
     * @param signedInfo Signed Info...
     * @param keyInfoFlags the key info flags, bitwise OR of flags
     * @param log Possible stream to print messages to...
     */
    Document signDetached(
        Identity signer, Document object, SignedInfo signedInfo,
        String objectID, int keyInfoFlags,
        PrintStream log)
        throws AXSecurityException;

    /**
     * Returns an XMLDSigVerifier instance to facilitate
     * verification of an enveloped signature.
     *
     * @param tm Trust manager...
     */
    XMLDSigVerifier createVerifierEnveloped(
        Document doc, String id, Cert certificate,
        XMLTrustManager tm, PrintStream log)
        throws AXSecurityException;

    /**
     * Returns an XMLDSigVerifier instance to facilitate
     * verification of a detached signature.
     */
    XMLDSigVerifier createVerifierDetached(
        Document doc, InputStream input, Cert certificate,
        XMLTrustManager tm, PrintStream log)
        throws AXSecurityException;
    

}
