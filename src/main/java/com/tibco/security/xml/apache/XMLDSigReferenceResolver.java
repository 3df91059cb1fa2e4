package com.tibco.security.xml.apache;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Category;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

/** Resolver for XMLDSig References provided by application */
public class XMLDSigReferenceResolver extends ResourceResolverSpi {
	
    InputStream rawData;
    Category logger;
    // Reference URIs that name files or hosts are read only when set, for the signer's own
    // References; a signature being verified comes from its sender, who chooses its URIs.
    boolean readURLs;

    public XMLDSigReferenceResolver() {
    	 logger = Category.getInstance(XMLDSigReferenceResolver.class.getName());
         rawData = null;
    }

    /**
     * Method resolve
     * @param uri
     * @param BaseURI
     * @return resolved resource as an XMLSignatureInput object
     * @throws ResourceResolverException
     */
    public XMLSignatureInput engineResolve(Attr uri, String BaseURI) throws ResourceResolverException {
       
    	logger.debug("In XMLDSigReferenceResolver::engineResolve with uri = "+uri);
        try {

        	// The raw stream is wrapped as is and is not copied, so it has to be set before
        	// signing starts.
        	if (((uri == null)&&(BaseURI.equals("memory://")))&&(rawData != null))
            {
        	logger.debug("In XMLDSigReferenceResolver::engineResolve::Found raw data ");
        	return new XMLSignatureInput(rawData);
            }

            // A null uri that fails the check above, or a null BaseURI, throws
            // NullPointerException here, which the catch below wraps.
            String uriNodeValue = uri.getNodeValue();
            if (uriNodeValue.equals("") || uriNodeValue.startsWith("#")) {
            	logger.debug("In XMLDSigReferenceResolver::engineResolve::Returning null ");
                return null;
            }
            // engineCanResolve does not check this flag, so with readURLs false a URL Reference is
            // accepted there and then refused here with an exception.
            if (!readURLs) {
            	throw new ResourceResolverException("empty", new Object[] {"Reference URI " + uriNodeValue + " is not read"}, uri, BaseURI);
            }

            // Relative values and unknown protocols throw MalformedURLException, because BaseURI
            // is not used to resolve them; the catch below wraps this.
            URL url = new URL(uriNodeValue);
            URLConnection urlConnection = url.openConnection();
            InputStream inputStream = urlConnection.getInputStream();
            XMLSignatureInput input = new XMLSignatureInput(inputStream);
            input.setSourceURI(uriNodeValue);
            // URLConnection reports a null content type when it cannot tell the type.
            input.setMIMEType(urlConnection.getContentType());
            logger.debug("In XMLDSigReferenceResolver::engineResolve::Returning URL Connection ");
            return input;
        } catch (Exception e) {
        	// Every failure, including the refusal above, comes out as a ResourceResolverException
        	// with the "empty" key.
        	throw new ResourceResolverException("empty", e, uri, BaseURI);
        }
    }

    /**
     * Method canResolve
     *
     * @param uri
     * @param BaseURI
     * @return whether the input can be resolved
     */
    public boolean engineCanResolve(Attr uri, String BaseURI) {
        try {
            
        	if (uri == null &&  BaseURI.equals("memory://") && rawData != null)
            {
        	   logger.debug("In XMLDSigReferenceResolver::engineCanResolve::Found raw data ");
            return true;
        }

        String uriNodeValue = uri.getNodeValue();

        if (uriNodeValue.equals("") || uriNodeValue.startsWith("#")) {
        	logger.debug("In XMLDSigReferenceResolver::engineCanResolve::Cannot resolve "+uriNodeValue);
            return false;
        }

            // check URL
            URL url = new URL(uriNodeValue);
            logger.debug("In XMLDSigReferenceResolver::engineCanResolve::can resolve "+uriNodeValue);

            return true;
        } catch (Exception e) {
        	// This is also reached when a null uri has no raw data, after a NullPointerException;
        	// the method then returns false.
        	logger.debug("In XMLDSigReferenceResolver::engineCanResolve::Fail for "+uri+" due to exception "+e.getMessage());
        }

        return false;
    }
    
    public void setRawDataForReference(InputStream data)
    {
    	this.rawData = data;
    }
    
}
