/*
 * Verifies an XML digital signature against one expected certificate, using the XML security
 * library's XMLSignature to parse the signature and check its value. Each constructor finds the
 * signature element, wraps it in an XMLSignature with an in-memory base URI and attaches a custom
 * reference resolver. The stream constructor also hands raw bytes to that resolver for the single
 * reference that has no URI. verify() reads KeyInfo and, depending on whether it holds X509Data, a
 * KeyValue or nothing, ties a key to the expected certificate before checking the signature value.
 * Each operation switches the debug appender on at its start and off in its finally block.
 */
package com.tibco.security.xml.apache;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.CertFactory;
import com.tibco.security.TrustedCerts;
import com.tibco.security.xml.XMLDSigVerifier;
import com.tibco.security.xml.XMLTrustManager;

import java.io.InputStream;
import java.io.PrintStream;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.KeyValue;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.keys.content.x509.XMLX509SKI;
import org.apache.xml.security.keys.content.x509.XMLX509SubjectName;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLDSigVerifierImpl implements XMLDSigVerifier
{	
	/**
	 * Certificate the signer must match; each verification path either checks with its key or
	 * first confirms a found key equals its key.
	 */
	Cert expectedCert = null;
	/**
	 * Trusted certificates taken from the trust manager; used to validate and complete embedded
	 * chains and as the lookup set for SKI, issuer/serial and subject-name entries.
	 */
	TrustedCerts trustedCerts;
	/**
	 * Debug output; when null, no diagnostic lines are printed and no appender is created.
	 */
	PrintStream printer = null;
	/**
	 * Created only when a printer is given and otherwise left null, which is why every activate
	 * and deActivate call checks it first.
	 */
	XMLDSigAppender appender = null;
	/**
	 * Parsed signature set by a constructor; verify() and getSigningCertificates() both read it.
	 */
	XMLSignature signature = null;

	/**
	 * Construct an object to verify an XML signature
	 * @param doc	Document that contains the signature
	 * @param idAttributeString XPath expression selecting the signature element
	 * @param expectedCert Certificate used to verify digital signature
	 * @param trustMgr Trust manager containing Cert with matching key to expectedCert that will be used to verify digital signature
	 * @param ps debug printer stream
	 * @throws AXSecurityException if the signature cannot be loaded
	 */
	public XMLDSigVerifierImpl(Document doc, String idAttributeString, Cert expectedCert, XMLTrustManager trustMgr, PrintStream ps)
		throws AXSecurityException
	{
		try
		{
			this.expectedCert = expectedCert;
			this.printer = ps;
			// A null trust manager fails here and reaches the caller wrapped in an
			// AXSecurityException by the catch below.
			trustedCerts = trustMgr.getTrustedCerts();
			
			
			if(ps != null)
			{
				appender = new XMLDSigAppender(ps);
				appender.activate();
			}
			
			// Relative reference URIs are resolved against this fixed in-memory base rather than a
			// file or network location.
			String baseURI = "memory://";
			
			Element sigElement = XMLDSigSupportImpl.selectNodeByXPath(doc, idAttributeString, false);
			
			signature = new XMLSignature(sigElement, baseURI);
			
			
			// The custom resolver is added so References can be resolved by this class rather than
			// only by the library's default resolvers; it reads no file or host that a Reference names.
			XMLDSigReferenceResolver resolver = new XMLDSigReferenceResolver();
			signature.addResourceResolver(resolver);
		}
		catch(Exception ex)
		{
			// Every exception, even an AXSecurityException, is wrapped in a new one here, unlike
			// the stream constructor.
			if(ps != null)
				ps.println("error constructing verifier " + ex.getMessage());
			throw new AXSecurityException(ex);
		}
		finally
		{
			// Deactivating in finally leaves the appender off between calls, even when
			// construction fails.
			if(appender!=null)
				appender.deActivate();
		}
	}
	
	/**
	 * Construct an object to verify an XML signature
	 * @param doc	Document that contains the signature
	 * @param reference raw data for the one reference that has no URI
	 * @param expectedCert Certificate used to verify digital signature
	 * @param trustMgr Trust manager containing Cert with matching key to expectedCert that will be used to verify digital signature
	 * @param ps debug printer stream
	 * @throws AXSecurityException if the signature cannot be loaded or its references are invalid
	 */
	public XMLDSigVerifierImpl(Document doc, InputStream reference, Cert expectedCert, XMLTrustManager trustMgr, PrintStream ps)
		throws AXSecurityException
	{
		try
		{
			this.expectedCert = expectedCert;
			this.printer = ps;
			trustedCerts = trustMgr.getTrustedCerts();
			
			
			if(ps != null)
			{
				appender = new XMLDSigAppender(ps);
				appender.activate();
			}
			
			String baseURI = "memory://";
			
			// The document root itself is taken as the signature element, so the document must be
			// the signature and nothing else.
			Element sigElement = XMLDSigSupportImpl.selectNodeByXPath(doc, "/*", false);
			
			signature = new XMLSignature(sigElement, baseURI);
			
			XMLDSigReferenceResolver resolver = new XMLDSigReferenceResolver();
			signature.addResourceResolver(resolver);
			
			
			SignedInfo signedInfo = signature.getSignedInfo();
			
			int numRefs = signedInfo.getLength();
			boolean noURI = false;

			// At most one Reference may lack a URI, and the stream supplies its content. Example:
			// references with URIs "#a" and "" give the stream to the second; another empty URI
			// would throw.
			for(int i = 0; i < numRefs; i++)
			{
				Reference ref = signedInfo.item(i);
				if( ref != null &&
						(ref.getURI() == null || ref.getURI().length() == 0))
				{
					// noURI is set only after the stream is attached, so with a null stream the
					// first URI-less reference fails at once, and with a stream any second one
					// fails.
					if(noURI)
						throw new AXSecurityException("error: no more than one reference may be missing URI information");
					else if(reference == null)
						throw new AXSecurityException("error: null or missing reference in signature and no document supplied");
					else
					{
						noURI = true;
						resolver.setRawDataForReference(reference);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// AXSecurityExceptions from the loop are rethrown unchanged so their messages reach
			// the caller; anything else is wrapped.
			if(ex instanceof AXSecurityException)
				throw ((AXSecurityException)ex);
			else
				throw new AXSecurityException(ex);
		}
		finally
		{
			if(appender!=null)
				appender.deActivate();
		}
	}
	
	
	/**
	 * Verifies the dig signature using the impl's expectedCert
	 * @throws AXSecurityException if the signature does not verify or on error
	 */
	@Override
	public void verify()throws AXSecurityException
	{
		// Stays false unless a signature check succeeds; the check after the branches turns false
		// into an exception.
		boolean verifies = false;
		try
		{
			
			if(this.printer != null && appender!=null)
				appender.activate();
			
			KeyInfo ki = signature.getKeyInfo();
			
			if(ki != null)
			{
				// X509Data is tested first, so when KeyInfo holds both X509Data and a KeyValue
				// only the X509Data is used.
				if(ki.containsX509Data())
				{					
					if(printer != null)
						printer.println("Found KeyInfo in signature, containing X509 Data");
					int numX509Data = ki.lengthX509Data();
					for(int i = 0; i < numX509Data; i++)
					{
						Cert[] resolvedCerts = resolveCertificates( ki.itemX509Data(i) );
						for(int j = 0; j < resolvedCerts.length; j++)
						{
							X509Certificate cert = resolvedCerts[j].getCertificate();		
		
							// Only a resolved certificate equal to expectedCert leads to a check,
							// and that check always uses expectedCert's own certificate. Example:
							// resolved [A, B] with B expected logs A, then checks with B.
							if(!expectedCert.equals(resolvedCerts[j]))
							{
								if(printer != null)
									printer.println("Found " + resolvedCerts[j].getCertificate() + " while looking for " + expectedCert.getCertificate());
							} 
							else
							{						
								verifies = signature.checkSignatureValue(expectedCert.getCertificate());
								if(verifies)
								{
									if(printer != null)
										printer.println("Signature verified using " + cert);
									// Leaves the inner loop; the test below then leaves the outer
									// loop, so the first success ends the search.
									break;
								}
							}
						}
						if(verifies)
							break;
					}
				}
				
				else if(ki.containsKeyValue())
				{
					if(printer != null)
						printer.println("Found KeyInfo in signature, containing Key Value");
					int numKeyValue = ki.lengthKeyValue();
					
					for(int i = 0; i < numKeyValue; i++)
					{
						// A KeyValue is used only if its key matches the expected certificate's
						// key; the first matching item that verifies ends the loop.
						if(keyValueMatches(ki.itemKeyValue(i)) 
								&& signature.checkSignatureValue(ki.itemKeyValue(i).getPublicKey()))
						{
							verifies = true;
							break;
						}
					}
				}
				else
				{
					// KeyInfo is present but carries neither X509Data nor a KeyValue, so there is
					// no way to link it to the expected certificate.
					throw new AXSecurityException("Unsupported types found in KeyInfo. Signature verification failed");
				}
			}
			else
			{
				// no KeyInfo: verify directly against the expected certificate
				if(signature.checkSignatureValue(expectedCert.getCertificate()))
					verifies = true;
			}
			
			// Reached whenever no branch produced a successful check, including when nothing
			// matched the expected certificate.
			if(!verifies)
				throw new AXSecurityException("Signature verification failed. ");
			
		}
		catch(Exception ex)
		{
		    if(ex instanceof AXSecurityException) 
		    	throw ((AXSecurityException)ex);
		    else
		    	throw new AXSecurityException(ex);
		} 
		finally
		{
			if(appender!=null)
				appender.deActivate();
		}
		
	}
	
	/**
	 * Returns the certificates carried in KeyInfo without validating them: the single certificate
	 * the library resolves from KeyInfo if there is one, otherwise every certificate in every
	 * X509Data. The result is null without KeyInfo or when neither case applies, and an empty
	 * array when the X509Data entries hold no certificates.
	 */
	@Override
	public Cert[] getSigningCertificates()
		throws AXSecurityException
	{
		Cert[] certs = null;
		
		try
		{
			if(this.printer != null && appender!= null)
				appender.activate();
			
			KeyInfo ki = signature.getKeyInfo();
			if(ki != null)
			{
				X509Certificate cert = ki.getX509Certificate();
				if(cert != null)
				{
					certs = new Cert[1];
					certs[0] = CertFactory.createCert(cert);
				}
				else if(ki.containsX509Data())
				{
					int numX509Data = ki.lengthX509Data();		
					ArrayList list = new ArrayList();
					for(int j=0; j<numX509Data; j++)
					{
						X509Data data = ki.itemX509Data(j);
						if(data.containsCertificate())
						{	
							int lengthCerts = data.lengthCertificate(); 
							for(int k=0; k<lengthCerts; k++)
							{			
									list.add(CertFactory.createCert(data.itemCertificate(k).getX509Certificate()));	
							}
						}
					}
					certs = (Cert[]) list.toArray(new Cert[list.size()]);
				}
			}
			return certs;
		}
		catch(Exception ex)
		{
			// Every exception is wrapped, including an AXSecurityException.
			throw new AXSecurityException(ex);
		}
		finally
		{
			if(appender!=null)
				appender.deActivate();
		}
	}
	
	
	 /**
	 * Resolves certificates from X509Data, if possible
	 *
	 * @param x509data KeyInfo element with X.509 data
	 * @return the resolved certificates
     */
	Cert[] resolveCertificates(X509Data x509data) throws AXSecurityException 
	{
        ArrayList list = new ArrayList();
        Cert[] certs = null;
        int x509dataCount = 0;
        try {
			// Fetched once and shared by the SKI, issuer/serial and subject-name lookups below.
			Cert[] knownCertificates = trustedCerts.getCertificateList();
        	// The else-if order sets priority: embedded certificates first, then SKI,
        	// issuer/serial and subject name; only the first kind present is examined.
        	if (x509data.containsCertificate()) {
        		// check that it validates with certs installed in the keystore
            	list = new ArrayList();
                int howMany = x509data.lengthCertificate();
                for (int i = 0; i < howMany; i++) 
                {
                    X509Certificate cert =  x509data.itemCertificate(i).getX509Certificate();
                    list.add(CertFactory.createCert(cert));
                }

                // Copies the list into a typed array, rejecting any entry that is not a Cert.
                Cert[] certChain = new Cert[list.size()];
                for(int i=0; i<list.size(); i++){
                	Object obj = list.get(i);
                	if(!(obj instanceof Cert)){
                		throw new AXSecurityException("Found invalid object " + obj.getClass().getName());
                	}
                	certChain[i] = (Cert)obj;
                }
                // The embedded chain is validated against the trusted certificates and completed;
                // verify() then compares the returned certificates with expectedCert.
                return CertChainVerifier.validateAndCompleteChain(printer, certChain, trustedCerts, null, false, null);
        	}
        	else if (x509data.containsSKI()) {
        		int howMany = x509data.lengthSKI();
                for (int i = 0; i < howMany; i++) {
                	XMLX509SKI ski = x509data.itemSKI(i);
                	// Each SKI entry matching the expected certificate adds expectedCert;
                	// otherwise every trusted certificate with that SKI is added. Example: two
                	// entries both naming the expected SKI list expectedCert twice.
                	byte[] expectedSKI = XMLX509SKI.getSKIBytesFromCert(expectedCert.getCertificate());
                	if(Arrays.equals(ski.getSKIBytes(), expectedSKI))
                	{
                		list.add(expectedCert);
                	}
                	else
                	{
                		for (int j = 0; j < knownCertificates.length; j++) {
                			byte[] currentSKI = XMLX509SKI.getSKIBytesFromCert(knownCertificates[j].getCertificate());
                			if (Arrays.equals(ski.getSKIBytes(), currentSKI)) {
                				list.add(knownCertificates[j]);
                			}
                		}
                	}
                }
                // When nothing matched, certs stays null rather than becoming an empty array.
                if(list.size() > 0){
    				certs = (Cert[]) list.toArray(new Cert[list.size()]);
    			}
                return certs;
            }
            else if (x509data.containsIssuerSerial()) {
                int howMany = x509data.lengthIssuerSerial();
                for (int i = 0; i < howMany; i++) {
                	XMLX509IssuerSerial xmlIssuerSerial = x509data.itemIssuerSerial(i);
                	// Issuer names are compared as X.500 names, so two spellings of the same DN match.
                	if(new X500Principal(xmlIssuerSerial.getIssuerName()).equals(expectedCert.getCertificate().getIssuerX500Principal())
                			&& xmlIssuerSerial.getSerialNumber().equals(expectedCert.getCertificate().getSerialNumber()))
                	{
                		list.add(expectedCert);
                 	}
                	else
                	{
	                	// The trusted list is searched only when the entry does not name the
	                	// expected certificate; every trusted certificate with that issuer and
	                	// serial is added.
	                	for (int j = 0; j < knownCertificates.length; j++) {
	                		X509Certificate currentCert = knownCertificates[j].getCertificate();
	                		
	                		if (new X500Principal(xmlIssuerSerial.getIssuerName()).equals(currentCert.getIssuerX500Principal())
	                				&& xmlIssuerSerial.getSerialNumber().equals(currentCert.getSerialNumber())) {
	                			list.add(knownCertificates[j]);
	                		}
	                	}
                	}
                }     	
                if(list.size() > 0){
    				certs = (Cert[]) list.toArray(new Cert[list.size()]);
    			}
                return certs;
            }
            else if (x509data.containsSubjectName()) {
                int howMany = x509data.lengthSubjectName();
                for (int i = 0; i < howMany; i++) {
                	XMLX509SubjectName xmlSubjectName = x509data.itemSubjectName(i);
                	// Subject names are compared as X.500 names.
                	if(new X500Principal(xmlSubjectName.getSubjectName()).equals(expectedCert.getCertificate().getSubjectX500Principal()))
                	{
                		list.add(expectedCert);
               	 	}
                	else
                	{
                		 // The same fallback as for issuer/serial, matching on subject name alone,
                		 // so several trusted certificates may be added.
                		 for (int j = 0; j < knownCertificates.length; j++) {
	                		X509Certificate currentCert = knownCertificates[j].getCertificate();
	                		if (new X500Principal(xmlSubjectName.getSubjectName()).equals(currentCert.getSubjectX500Principal())) {
	                			list.add(knownCertificates[j]);
	                		}
    	    			}
                	}
                }
                if(list.size() > 0){
    				certs = (Cert[]) list.toArray(new Cert[list.size()]);
    			}
                return certs;
            }
            else if (x509data.containsCRL() || x509data.containsUnknownElement()) {
            	// CRL or unknown elements cause failure only when none of the supported kinds is
            	// present, because the checks above come first.
            	throw new AXSecurityException("Found Unknown or unsupported Element in ds:X509Data");
            }
            
        }
        catch (Exception ex) 
        {
        	if(ex instanceof AXSecurityException) throw ((AXSecurityException)ex);
        	else throw new AXSecurityException(ex);
        }
        
        // Reached when the X509Data holds none of the checked kinds, returning null.
        return certs;
    }

	
	/**
	 * Decides whether the KeyValue's key is the expected certificate's key, first by
	 * PublicKey.equals and then by comparing encodings, since key objects from different providers
	 * may not be equal yet encode identically.
	 */
	boolean keyValueMatches(KeyValue kv)
		throws AXSecurityException
	{
		try
		{
			PublicKey kvKey = kv.getPublicKey();
			PublicKey cKey = expectedCert.getCertificate().getPublicKey();
			
			if(cKey.equals(kvKey))
				return true;
			else if(equalBytes(cKey.getEncoded(), kvKey.getEncoded()))
				return true;
			else
			{
				if(printer != null)
				{
					printer.println("Public key of KeyValue contained in public message did not match internally stored");
					printer.println("KeyValue public key = " + kvKey);
					printer.println("Internal Cert public key = " + cKey);
				}
			}
			
			return false;
		}
		catch(Exception ex)
		{
			if(ex instanceof AXSecurityException)
				throw ((AXSecurityException)ex);
			else
				throw new AXSecurityException(ex);
		}
	}
	
	/**
	 * Compares two byte arrays element by element; different lengths return false before any byte
	 * is read.
	 */
	private boolean equalBytes(byte[] left, byte[] right)
	{
		if(left.length != right.length)
			return false;
		else{
			for(int i=0; i<left.length; i++){
				if(left[i] != right[i])
					return false;
			}
		}
		return true;
	}
}
