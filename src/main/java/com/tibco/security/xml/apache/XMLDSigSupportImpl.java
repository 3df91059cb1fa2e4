package com.tibco.security.xml.apache;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.xml.Base64DecodeTransform;
import com.tibco.security.xml.CanonicalXMLTransform;
import com.tibco.security.xml.CanonicalXMLWithCommentsTransform;
import com.tibco.security.xml.EnvelopedSignatureTransform;
import com.tibco.security.xml.Reference;
import com.tibco.security.xml.SignedInfo;
import com.tibco.security.xml.Transform;
import com.tibco.security.xml.XMLDSigVerifier;
import com.tibco.security.xml.XMLTrustManager;
import com.tibco.security.xml.XPathTransform;
import com.tibco.security.xml.XSLTTransform;
import com.tibco.security.xml.impl.XMLDSigSupport;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.Constants;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** APIs for XML Digital Signature operations */

public class XMLDSigSupportImpl implements XMLDSigSupport {

	/**
	 * Shared by all calls; the synchronized sign methods keep another call from replacing it while
	 * it is attached.
	 */
	protected XMLDSigAppender theAppender = null;
	
    /**
     * Default constructor.
     */
    public XMLDSigSupportImpl() {
        // Initializes the xmlsec library before any signature or canonicalizer is built.
        org.apache.xml.security.Init.init();
    }

    /**
     * A method to create a detached signature.
     *
     * @param identity
     * @param input document to be signed
     * @param signedInfo signed element list
     * @param sigId the ID to be used in the signature
     * @param keyInfoFlags the key info flags, bitwise OR of flags
     * such as Signing.KEYINFO_INCLUDE_X509DATA
     * @param log if non-null, a PrintStream on which to print a debug/status log
     * @return signed document
     */
    @Override
    public synchronized Document signDetached(Identity identity, Document input,
            SignedInfo signedInfo, String sigId, int keyInfoFlags, PrintStream log) 
          throws AXSecurityException {

        try {
            // With a log, all log4j events go to the caller's stream only for this call; the
            // finally block detaches the appender again.
            if(log != null){
            	theAppender = new XMLDSigAppender(log);
                theAppender.activate();
            }
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The detached signature gets a fresh document of its own, whose root becomes the
            // Signature element.
            Document doc = db.newDocument();

            // set sign spec namespace prefix to "dsig"
            Constants.setSignatureSpecNSprefix("dsig");

            XMLSignature sig = new XMLSignature(doc, "memory://", this.getSignatureAlgorithm(identity));

            // Append the signature to the document
            doc.appendChild(sig.getElement());
            if (sigId != null) {
                sig.setId(sigId);
            }

            // References must be added before sign, which digests them.
            this.addReferences(doc, sig, signedInfo);          

            // add <ds:KeyInfo/>
            this.addKeyInfo(sig, identity.getSigningCertChain(), keyInfoFlags);
            
            if(log != null){
                log.println("signing, using certificate " +
                		CertUtils.getCertificateDescription(identity.getSigningCertificate().
                        getCertificate()));
            }
            
            // do the deed
            sig.sign(identity.getSigningKey().getPrivateKey());

            return doc;

        } catch (Exception ex) {
            throw new AXSecurityException(ex);
        } finally {
            // Uses the same condition as the activation, so the appender is removed only when it
            // was added.
            if(log != null){
            	theAppender.deActivate();
            }
        }
    }
    
    /**
     * A method to create an enveloped signature
     *
     * @param identity
     * @param input document to be signed
     * @param signedInfo signed element list
     * @param sigId the ID to be used in the signature
     * @param targetXMLPath where in document to put signature
     * @param insertIndex insertion (child) index within the targetNode
     * @param keyInfoFlags the key info flags, bitwise OR of flags such as Signing.KEYINFO_INCLUDE_X509DATA
     * @param log if non-null, a PrintStream on which to print a debug/status log
     * @return signed document
     */
    @Override
    public synchronized Document signEnveloped(Identity identity, Document input, SignedInfo signedInfo,
            String sigId, String targetXMLPath, int insertIndex, int keyInfoFlags, PrintStream log) 
        throws AXSecurityException {

        try {
            if(log != null){
            	theAppender = new XMLDSigAppender(log);
                theAppender.activate();
            }

        	String signingName = "memory://";
            
            // set sign spec namespace prefix to "dsig"
            Constants.setSignatureSpecNSprefix("dsig");

            XMLSignature sig = new XMLSignature(input, signingName, this.getSignatureAlgorithm(identity));

            // resetContext true clears the cached XPath context after the lookup.
            Node transformsElement = XMLDSigSupportImpl.selectNodeByXPath(input,
                    targetXMLPath, true);
            
            // This exception is caught below and wrapped again in a new AXSecurityException.
            if (transformsElement == null) {
                throw new AXSecurityException("Could not find node for XPATH expression");
            }

            if(log != null){
                log.println("transformsElement = " + transformsElement.getNodeName());
            }

            // Zero or a negative index appends, so the signature can never become the first child.
            // Example: with 5 child nodes, whitespace text nodes included, index 2 inserts before
            // the third node, and 5 or more appends.
            if (insertIndex <= 0) {
                // append as child of this node
                transformsElement.appendChild(sig.getElement());
            } else {
                NodeList children = transformsElement.getChildNodes();
                if (insertIndex < children.getLength()) {
                    transformsElement.insertBefore(sig.getElement(),
                            children.item(insertIndex)); // insert before child
                } else {
                    transformsElement.appendChild(sig.getElement()); // index beyond number of child nodes; just append
                }
            }
            
            if (sigId != null) {
                sig.setId(sigId);
            }

            // The signature is placed before References are added and signed, so the digests see
            // the document with the signature in its final position.
            this.addReferences(input, sig,signedInfo);           

            // add <ds:KeyInfo/>
            this.addKeyInfo(sig, identity.getSigningCertChain(), keyInfoFlags);
            
            if(log != null){
                log.println("signing, using certificate " +
                		CertUtils.getCertificateDescription(identity.getSigningCertificate().
                        getCertificate()));
            }

            // do the deed
            sig.sign(identity.getSigningKey().getPrivateKey());

            return input;

        } catch (Exception ex) {
            throw new AXSecurityException(ex);
        } finally {
            if(log != null){
            	theAppender.deActivate();
            }
        }

    }

    /**
     * A method to sign and serialize a document in one shot, caller
     * wants to create a detached signature from data that is in a document.
     * Note that it is the caller's responsibility to save off any and all
     * information about which nodes were signed.
     *
     * @param identity
     * @param input document to be signed
     * @param signedInfo signed element list
     * @param sigId the ID to be used in the signature
     * @param keyInfoFlags the key info flags, bitwise OR of flags
     * such as Signing.KEYINFO_INCLUDE_X509DATA
     * @param log if non-null, a PrintStream on which to print a debug/status log
     * @return signed document
     */
    public byte[] signAndSerializeDetached(Identity identity, Document input,
                                     SignedInfo signedInfo,
                                     String sigId,
                                     int keyInfoFlags,
                                     PrintStream log) throws AXSecurityException {

            // get the signed document
            try {
                // This method is not synchronized itself; the lock is held only inside
                // signDetached, not while serializing.
                Document theDoc = signDetached(identity, input, signedInfo, sigId, keyInfoFlags, log);
                // serialize to bytes
                Canonicalizer c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
                // Canonical XML with comments keeps comments and gives the same bytes for the same
                // tree.
                return c14n.canonicalizeSubtree(theDoc);
            }
            catch (Exception e) {
                throw new AXSecurityException (e);
            }
    }

    /**
     * A method to serialize a document
     *
     * @param input document to be serialized
     * @return bytes serialized document
     */
    @Override
    public byte[] serializeSignature(Document input) throws AXSecurityException {

        try {
            // serialize to bytes
            Canonicalizer c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
            return c14n.canonicalizeSubtree(input);
        }
        catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * A method to create a verifier for a detached signature
     *
     * @param input document containing the signature
     * @param data the detached signed data
     * @param trustedRootCert trusted root
     * @param tm trust manager used to build trust chain
     * @param log logs output here
     * @return Verifier appropriate for the signature
     */
    @Override
    public XMLDSigVerifier createVerifierDetached(Document input, InputStream data, 
            Cert trustedRootCert, XMLTrustManager tm, PrintStream log) 
        throws AXSecurityException {

        return new XMLDSigVerifierImpl(input, data, trustedRootCert, tm, log);

    }

    /**
     * A method to create a verifier for an enveloped (embedded) signature
     *
     * @param input document containing the signature
     * @param idAttributeString XPath expression selecting the signature element
     * @param trustedRootCert trusted root
     * @param tm trust manager used to build trust chain
     * @param log if non-null, a PrintStream on which to print a debug/status log
     * @return Verifier appropriate for the signature
     */
    @Override
    public XMLDSigVerifier createVerifierEnveloped(Document input, String idAttributeString, 
            Cert trustedRootCert, XMLTrustManager tm, PrintStream log) 
        throws AXSecurityException {

        return new XMLDSigVerifierImpl(input, idAttributeString, trustedRootCert, tm, log);

    }
    
    /**
     * get the signature algorithm from the signing key in the identity object
     * When used with a DSA key the algorithm is:
     * 'http://www.w3.org/2000/09/xmldsig#dsa-sha1' (the only DSA algorithm xmlsec signs and reads)
     * 
     * Otherwise the algorithm is:
     * 'http://www.w3.org/2001/04/xmldsig-more#rsa-sha256'
     * 
     * @param identity the identity object with the signing key pair
     * @return the signature algorithm URI
     * @throws Exception if the signing key is not available
     */
    String getSignatureAlgorithm(Identity identity) throws Exception {
        // Exact, case-sensitive match on the key algorithm name; "RSA" and every other name get
        // the RSA-SHA256 URI.
        if (identity.getSigningKey().getPrivateKey().getAlgorithm().equals("DSA")) {
            return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
        } else {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        }
    }

    /**
     * Method addReferences.
     * Add references to the signature
     *
     * @param doc
     * @param sig
     * @param signedInfo
     * @throws Exception
     */
    void addReferences(Document doc, XMLSignature sig, SignedInfo signedInfo)
        throws Exception {
       
        try {
            Iterator<Reference> references = signedInfo.getReferences();
            Reference ref = null;
            Transforms transforms = null;
            XMLDSigReferenceResolver resolver = null;
            // A null iterator adds no References.
            while (references != null && references.hasNext()) {
                ref = references.next();
                transforms = null;
                // A fresh resolver per Reference keeps each Reference's raw data apart.
                resolver = new XMLDSigReferenceResolver();
                // the caller names the files and hosts of its own References
                resolver.readURLs = true;
                
                    // An empty URI skips this resolver and leaves the whole-document Reference to
                    // the library; null and every other URI get it.
                    if (ref.getURI() == null || ref.getURI().length() != 0)
                    {
                    	// add Reference to internally resolved data
                		sig.addResourceResolver(resolver);
                		// Raw data has to be added for in-memory references (e.g. memory://)
                 		if(ref.getData()!=null)
                		{
                			resolver.setRawDataForReference(ref.getData());
                		}
                    }

                    // With no transforms, transforms stays null and addDocument receives null.
                    Iterator<Transform> t = ref.getTransforms();
                    if (t != null && t.hasNext()) {
                        Transform transform = null;
                        transforms = new Transforms(doc);
                        while (t.hasNext()) {
                            transform = t.next();

                            // add the transform to the reference

                            if (transform instanceof XPathTransform) {
                                
                                XPathContainer transformChild =
                                    new XPathContainer(doc);
                                transformChild.setXPath(((XPathTransform) transform).getXPath());
                                transforms.addTransform(Transforms.TRANSFORM_XPATH,  transformChild.getElement());
                            } else if (transform instanceof EnvelopedSignatureTransform) {

                                transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);


                            } else if (transform instanceof XSLTTransform) {
                                // An XSLT or unknown transform aborts the whole signing call.
                                throw new AXSecurityException("XSLT transform type not supported");

                            } else if (transform instanceof CanonicalXMLTransform) {
                                transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
                            } else if (transform instanceof CanonicalXMLWithCommentsTransform) {
                                transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
                            } else if (transform instanceof Base64DecodeTransform) {
                                transforms.addTransform(Transforms.TRANSFORM_BASE64_DECODE);

                            } else {
                                throw new AXSecurityException("unsupported transform type");
                            }
                         }
                    }
                // Every Reference is digested with SHA-256, whatever the signature algorithm.
                sig.addDocument(ref.getURI(), transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
            }
        } catch (Exception ex) {
            // Every failure, the AXSecurityExceptions thrown above included, comes out wrapped in
            // a new AXSecurityException.
            throw new AXSecurityException(ex);
        }

    }


    /**
     * Method addKeyInfo.
     * Add keyinfo element to signature
     *
     * @param sig
     * @param signingCertChain
     * @param keyInfoFlags
     * @throws AXSecurityException
     */

    void addKeyInfo(XMLSignature sig,
                    Cert[] signingCertChain,
                    int keyInfoFlags) throws AXSecurityException {
        try {
            // flag 2: whole certificate chain, flag 1: signing certificate only
            if ((keyInfoFlags & 2) != 0) {
               // Adds every certificate in chain order; when flag 2 is set, flag 1 is not checked.
               for (int i=0; i < signingCertChain.length; i++) {
                sig.addKeyInfo(signingCertChain[i].getCertificate());
               }
            } else if ((keyInfoFlags & 1) != 0) {
               // Index 0 is taken as the signing certificate; an empty chain fails here and the
               // error is wrapped.
               sig.addKeyInfo(signingCertChain[0].getCertificate());
            }
            // flag 4: public key of the signing certificate
            if ((keyInfoFlags & 4) != 0) {
                // Combines with 1 or 2; for example, flags 5 add the signing certificate and its
                // public key. With none of these bits set, no KeyInfo entries are added.
                sig.addKeyInfo(signingCertChain[0].getCertificate().getPublicKey());
            }
        } catch (Exception ex) {
            throw new AXSecurityException(ex);
        }

    }

    /**
     * STATIC METHODS AND UTILITIES
     */
    static  Element selectNodeByXPath(Document doc, String xpathExpression, boolean resetContext) 
    throws AXSecurityException {

    Element rootNode = null;
    Element theElement = null;
    CachedXPathAPI xpathAPI = null;
    
    try {
        // Wrapping the document as signature input yields its node set; a document with no nodes
        // stops here.
        XMLSignatureInput toBeSigned = new XMLSignatureInput(doc);
        Set inputNodeSet = toBeSigned.getNodeSet();
        if (inputNodeSet.size() == 0) {
          throw new AXSecurityException("No input nodes for xpath expression " + xpathExpression);
        }
        rootNode = doc.getDocumentElement();
        if (xpathAPI == null) {
         xpathAPI = new CachedXPathAPI();
        }
        // No match returns null; a match that is not an element fails the cast, and that error is
        // wrapped.
        theElement = (Element) xpathAPI.selectSingleNode(rootNode, xpathExpression);
    } catch (Exception ex) {
        throw new AXSecurityException(ex);
    }
    if (resetContext) {
        // Reached only after a lookup that did not throw, so xpathAPI is set here.
        xpathAPI.getXPathContext().reset();
    }
    return theElement;
}  

}
