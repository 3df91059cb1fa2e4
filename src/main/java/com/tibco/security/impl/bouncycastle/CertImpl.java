package com.tibco.security.impl.bouncycastle;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Wrapper class around a <code>java.security.cert.X509Certificate</code>.
 */
public class CertImpl implements Cert
{
    private static final long serialVersionUID = 1046143072625034831L;

    /**
     * For creating an emtpy cert.
     */
	public CertImpl()
	{
	}

	/**
	 * Creates a cert from a previously created cert.
	 * @param cert The cert to use.
	 */
	public CertImpl(final X509Certificate cert)
	{
		stdCert = cert;
	}

	/**
	 * An X.509 certificate object.
	 */
	X509Certificate stdCert = null;
    
    /**
     * Loaded once per class; if the BCFIPS provider is absent, class initialisation fails with a
     * RuntimeException.
     */
    private static CertificateFactory certFactory = null;
	
	static {
	    try {
            certFactory=CertificateFactory.getInstance("X.509", "BCFIPS");
        } catch (CertificateException e) {
            // should not happen
            throw new RuntimeException("Error: no X.509 CertificateFactory available");
        } catch (NoSuchProviderException e) {
            throw new RuntimeException("Error: no X.509 CertificateFactory available");
        }
	}

	/********************************************************************************
	 * Initialize this Cert by reading and parsing the contents of the Inputstream.
	 *
	 * @param contentStream Inputstream containing the cert to read/parse.
	 * @throws IOException Thrown if error reading inputstream.
	 * @throws AXSecurityException Thrown if error parsing cert.
	 */
	@Override
	public void init(final InputStream contentStream)
			throws IOException, AXSecurityException
	{
	    try {
	        // Reads a single certificate from the stream; parse errors are wrapped as
	        // AXSecurityException.
	        stdCert = (X509Certificate) certFactory.generateCertificate(contentStream);
	    } catch (CertificateException e) {
	        throw new AXSecurityException(e);
	    }
	}

	/********************************************************************************
	 * Initialize this Cert from an existing X509Certificate object.
	 * @param contents X509Certificate
	 * @throws AXSecurityException
	 */
	@Override
	public void init(final X509Certificate contents) throws AXSecurityException
	{
		stdCert = contents;
	}

	/********************************************************************************
	 * Initialize this Cert from an existing object.
	 * @param contents Object that needs to be either a
	 * <code>java.security.cert.X509Certificate</code> or a
	 * <code>javax.security.cert.X509Certificate</code>.
	 * @throws AXSecurityException
	 */
	@Override
	public void init(final Object contents) throws AXSecurityException
	{
		if (contents instanceof X509Certificate) {
			this.stdCert = (X509Certificate) contents;
		} else if (contents instanceof javax.security.cert.X509Certificate) {
			final javax.security.cert.X509Certificate cert = (javax.security.cert.X509Certificate)contents;
			try {
                // The legacy javax certificate is converted by re-encoding and parsing it through
                // the BCFIPS factory.
                stdCert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            } catch (Exception e) {
                throw new AXSecurityException(e);
            }
		} else {   
			throw new AXSecurityException("Unsupported object type");
		}
	}

	/********************************************************************************
	 * Gets the underlying Cert object.
	 * @return Underlying cert object.
	 * @throws  AXSecurityException  If error occurs getting cert.
	 */
	@Override
	public X509Certificate getCertificate() throws AXSecurityException
	{
		return stdCert;
	}

	/**
	 * Returns X509Certificate object.
	 * @return Contents as an object.
	 */
	@Override
	public Object getContents() throws AXSecurityException
	{
        return stdCert;
	}

	/**
     * Gets entity that has signed and issued the certificate.
     * @return Principal with details about entity who signed and issued the cert.
     */
    @Override
    public Principal getIssuerDN()
    {
        // Throws NullPointerException on an empty CertImpl, as do the other accessors that use
        // stdCert.
        return stdCert.getIssuerDN();
    }

	/**
     * Gets entity, the subject, identified by this certificate.
     * @return Principal with details about entity identified by this cert.
     */
   @Override
   public Principal getSubjectDN()
   {
       return stdCert.getSubjectDN();
   }
   
   /**
    * Returns a byte array containing a certificate's fingerprint.
     * @return byte array with fingerprint.
     */
    @Override
    public byte[] getFingerprint()
    {
        try {
            // A null return means the encoding or MD5 digest failed; callers must check for it.
            return MessageDigest.getInstance("MD5").digest(stdCert.getEncoded());
        } catch (CertificateEncodingException e) {
            // do nothing, don't throw an error
            return null;
        } catch (NoSuchAlgorithmException e) {
            // do nothing, don't throw an error
            return null;
        } 
   }

    /**
     * Returns the RDN value expressed in LDAP Display-Format from the certificate's subject name.
     * <p>
     * The attribute types are short-hand names such as OU, CN, C, etc.
     * @param attributeType The  RDN attribute type.
     * @return The  RDN value expressed in LDAP Display-Format.
     * @throws com.tibco.security.AXSecurityException If the
     * <code>attributeType</code> is not found in the subject.
     */
    @Override
    public String getRDNFromSubject(String attributeType) throws AXSecurityException
    {
        final String subject = getSubjectDN().toString();
        
        // General format is one of the following:
        //    CN=Photo Ops,OU=Quality Assurance,ST=California,C=US
        //    CN="Photo Ops",OU="Quality Assurance",ST=California,C=US
        // Commas and equals signs inside a quoted value belong to the value: the name is split
        // on commas outside quotes, and each part at its first "=".
        for (final String s : subject.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            final String[] pair = s.split("=", 2);
            if (pair.length > 1) {
                if (pair[0].trim().equals(attributeType) && pair[1].length() > 0) {
                    final String value = pair[1];
                    // A quoted value has its first and last characters stripped; an empty value
                    // after "=" is skipped.
                    if (value.charAt(0) == '"') {
                        // RDN must have been quoted:
                        return value.substring(1,value.length()-1);
                    } else {
                        return value;
                    }
                }
            }
        }

        // attribute not found:
        throw new AXSecurityException("RDN not found: "+attributeType);        
    }
	
	@Override
	public byte[] getEncoded() throws AXSecurityException
	{
	    try {
            return stdCert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new AXSecurityException (e);
        }
	}
	
	/**
	 * Compares the wrapped certificates.
	 * @return <code>true</code> if the object is a CertImpl wrapping an equal certificate.
	 */
	@Override
	public boolean equals(final Object p_object)
	{
		// An empty CertImpl on the other side throws NullPointerException here.
		if (p_object instanceof CertImpl) {
			final CertImpl cert = (CertImpl)p_object;
			return cert.stdCert.equals(stdCert);
		}
		return false;
	}

	/**
	 * The wrapped certificate's hash code, so that equal wrappers hash alike.
	 */
	@Override
	public int hashCode()
	{
		return stdCert == null ? 0 : stdCert.hashCode();
	}

	/**
	 * Get a <code>String</code> representation of the cert.
	 * @return A <code>String</code> representation of the cert.
	 */
	@Override
	public String toString()
	{
		String rval;
		if (stdCert != null) {
			rval = stdCert.toString();
        } else {
			rval = super.toString() + "<EMPTY";
        }
		return rval;
	}
}
