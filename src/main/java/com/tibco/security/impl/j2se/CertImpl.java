package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The Java 2 Standard Edition platform implementation of the 
 * {@link com.tibco.security.Cert} interface.
 * <p>
 * This class wraps a {@link java.security.cert.X509Certificate}.
 */
public class CertImpl implements com.tibco.security.Cert {
    
    /**
     * Serialization UID.
     */
    private static final long serialVersionUID = 1046143072625034831L;
    
    /**
     * The inner certificate (the actual certificate).
     */
    java.security.cert.X509Certificate stdCert = null;
    
    /**
     * Necessary for creating certificates from input streams / sockets.
     */
    private static CertificateFactory cf = null;
    
    static {
        // The factory is shared by every instance. If no X.509 factory exists, class loading
        // fails, so later code never sees a null factory.
        try {
            cf = CertificateFactory.getInstance("X.509");
        } 
        catch (CertificateException e) {
            throw new RuntimeException("Error: no X.509 CertificateFactory available");
        }
    }
    /**
     * Default constructor.
     */
    public CertImpl() {
    }

    /**
     * Constructor used for wrapping java.security.cert.X509Certificates.
     * 
     * @param cert The certificate to wrap
     */
    public CertImpl(java.security.cert.X509Certificate cert) {
        stdCert = cert;
    }
    
    /* (non-Javadoc)
     * @see com.tibco.security.Cert#init(java.io.InputStream)
     */
    public void init(InputStream strm) 
        throws IOException, AXSecurityException {
        
        try {
            // Reads one certificate from the stream. Malformed or non-X.509 data raises
            // CertificateException, which is rethrown wrapped in AXSecurityException.
            stdCert = (X509Certificate) cf.generateCertificate(strm);
        } 
        catch (CertificateException e) {
            throw new AXSecurityException(e);
        }
            
    }
    
    public void init(X509Certificate cert) throws AXSecurityException {
    	stdCert = cert;
    }

    /* (non-Javadoc)
     * @see com.tibco.security.Cert#init(java.lang.Object)
     */
    public void init(Object obj) 
        throws AXSecurityException {
        // Accepts either certificate API. The java.security form is stored as given. The
        // javax.security form is re-encoded and parsed by the shared factory, so the stored value
        // is always a java.security.cert.X509Certificate. Any other type, including null, is
        // rejected.
        if (obj instanceof java.security.cert.X509Certificate) {
            stdCert = (java.security.cert.X509Certificate)obj;
        }
        else if (obj instanceof javax.security.cert.X509Certificate) {
            // Certificates do not support a translation to strings, so we will need to write them
            // out to an input stream and use CertificateFactory to recreate the cert in a supported form.
            javax.security.cert.X509Certificate tmpCert = (javax.security.cert.X509Certificate)obj;
            try {
                stdCert = (X509Certificate) cf.generateCertificate( new ByteArrayInputStream(tmpCert.getEncoded()));
            }
            catch (Exception e) {
                throw new AXSecurityException(e);
            }
        }
        else 
            throw new AXSecurityException("Unsupported object type");
    }

    /* (non-Javadoc)
     * @see com.tibco.security.Cert#getCertificate()
     */
    public X509Certificate getCertificate() throws AXSecurityException {
        return stdCert;
    }

    /* (non-Javadoc)
     * @see com.tibco.security.Cert#getContents()
     */
    public Object getContents() 
        throws AXSecurityException {
        return stdCert;
    }

    /* (non-Javadoc)
     * @see com.tibco.security.Cert#getIssuerDN()
     */
    public Principal getIssuerDN() {
        return stdCert.getIssuerDN();
    }

    /* (non-Javadoc)
     * @see com.tibco.security.Cert#getSubjectDN()
     */
    public Principal getSubjectDN() {
        return stdCert.getSubjectDN();
    }

    /* (non-Javadoc)
     * @see com.tibco.security.Cert#getFingerprint()
     */
    public byte[] getFingerprint() {
        try {
            // Digest of the DER encoding. Returns null if encoding fails or MD5 is unavailable, so
            // callers must check for null.
            return MessageDigest.getInstance("MD5").digest(stdCert.getEncoded());
        } catch (CertificateEncodingException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.tibco.security.Cert#getRDNFromSubject(java.lang.String)
     */
    public String getRDNFromSubject(String rdn) throws AXSecurityException {
        // Splits the subject DN text on commas outside quoted values, then each part at its first
        // '='. For example, with "CN=Server1, O=Example" and rdn "O", the part " O=Example" gives
        // the name "O" after trimming and the value "Example"; "CN=\"a, b=c\"" gives "a, b=c".
        // Names match case-sensitively.
        String subject = getSubjectDN().toString();
        for (String part : subject.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            String[] pair = part.split("=", 2);
            // only the attribute name of each component is compared
            if (pair.length > 1) {
                String name = pair[0].trim();
                if (name.equals(rdn) && pair[1].length() > 0) {
                    String value = pair[1];
                    // A value starting with a double quote has its first and last characters
                    // dropped, so "\"Example\"" gives Example.
                    if (value.charAt(0) == '"')
                        return value.substring(1,value.length()-1);
                    return value;
                }
            }
        }
        // Reached when no component has the requested name, or the matching one has no '='.
        throw new AXSecurityException("RDN not found: " + rdn);
    }
    
    /* (non-Javadoc)
     * @see com.tibco.security.Cert#getEncoded()
     */
    public byte[] getEncoded() throws AXSecurityException 
    {
        try {
            return stdCert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Two wrappers are equal when their wrapped certificates are equal.
     */
    public boolean equals(Object obj) {
        if ((obj instanceof CertImpl) == false)
            return false;
        
        CertImpl that = (CertImpl)obj;
        return that.stdCert.equals(stdCert);
    }

    /**
     * The wrapped certificate's hash code, so that equal wrappers hash alike.
     */
    public int hashCode() {
        return stdCert == null ? 0 : stdCert.hashCode();
    }
    
    public String toString() {
        // An instance built with the default constructor and never initialised prints as its
        // identity followed by "<EMPTY".
        if (stdCert == null)
            return super.toString() + "<EMPTY";
        else 
            return stdCert.toString();
    }
}
