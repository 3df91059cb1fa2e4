/*
 * Holds trusted certificates in an array that init replaces and addCertificate grows, calling the
 * inherited invalidate after each change. An X.509 CertificateFactory, created lazily by
 * ensureFactory, parses certificates from a stream. The same factory writes the whole list back as
 * one CertPath in an encoding such as PKCS7. getUserCertificate looks up a currently valid
 * certificate by subject name.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.impl.SimpleTrustedCerts;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TrustedCertsImpl extends SimpleTrustedCerts
    implements com.tibco.security.TrustedCerts {

	private static final long serialVersionUID = 4538873724920604701L;
	
	/**
	 * Starts empty so lookups, writes and addCertificate work before any init.
	 */
	Cert[] certs = new Cert[0];
    CertificateFactory cf = null;
    
    public TrustedCertsImpl() {
    }
    
    public void init (com.tibco.security.Cert[] certs) 
        throws AXSecurityException {
        ensureFactory();
        // The caller's array is stored as it is, not copied.
        this.certs = certs;
        invalidate();
    }

    public void init (InputStream strm, String format)
        throws IOException, AXSecurityException {
        ensureFactory();
        Collection col;
        try {
            col = cf.generateCertificates(new BufferedInputStream(strm));
        } 
        catch (CertificateException e) {
            throw new AXSecurityException (e);
        }
        // Makes two passes over the parsed collection: the first counts, and the second wraps each
        // certificate in a CertImpl. Three parsed certificates give an array of three.
        int cnt = 0;
        Iterator itr = col.iterator();
        while (itr.hasNext()) {
            itr.next();
            cnt++;
        }
        certs = new com.tibco.security.Cert[cnt];
        itr = col.iterator();
        cnt = 0;
        while (itr.hasNext()) {
            certs[cnt++] = new CertImpl((java.security.cert.X509Certificate)itr.next());
        }
        invalidate();
    }
    
    void ensureFactory() 
        throws AXSecurityException {
        try {
            if (cf == null) {
                cf = CertificateFactory.getInstance("X.509");
            }
        }
        catch (Exception e) {
            throw new AXSecurityException (e);
        }
    }

    public void addCertificate (com.tibco.security.Cert cert) 
        throws AXSecurityException {
        // Copies into a new array one longer, so an array returned earlier by getCertificateList
        // keeps its old contents; duplicates are not checked.
        com.tibco.security.Cert[] newCerts = new com.tibco.security.Cert[certs.length+1];
        for (int i=0; i<certs.length; i++) {
            newCerts[i] = certs[i];
        }
        newCerts[certs.length] = cert;
        certs = newCerts;
        invalidate();
    }

    public com.tibco.security.Cert[] getCertificateList() {
        // Returns the internal array itself, so callers share it.
        return certs;
    }

    public com.tibco.security.Cert getUserCertificate(String name)
            throws AXSecurityException
    {
        // The lock is the array in place on entry; a later init or addCertificate swaps in a
        // different array.
        synchronized (certs)
        {
            for (int i = 0; i < certs.length; i++)
            {
                com.tibco.security.Cert cert = certs[i];
                try
                {
                    // Names must match exactly as getName returns them. An expired or
                    // not-yet-valid match is skipped and the search continues, so a later
                    // certificate with the same name can be returned; null means no valid match.
                    if (cert.getSubjectDN().getName().equals(name))
                    {
                        // verify validity
                        cert.getCertificate().checkValidity();
                        return cert;
                    }
                }
                catch (java.security.cert.CertificateExpiredException e)
                {
                    // expired - skip it
                }
                catch (java.security.cert.CertificateNotYetValidException e)
                {
                    // not yet valid - skip it
                }
            }
        }
        return null;
    }

    public void toPKCS7(java.io.OutputStream strm) 
    throws IOException, AXSecurityException
    {
        write(strm, "PKCS7");
    }

    public void write(java.io.OutputStream strm, String format)
        throws IOException, AXSecurityException {
        ensureFactory();
        try {
            ArrayList list = new ArrayList( certs.length );
            for( com.tibco.security.Cert cert : certs) {
                list.add(cert.getCertificate());
            }
            // All certificates are written as one CertPath in the given encoding, for example
            // "PKCS7".
            CertPath path = cf.generateCertPath( list );
            // Certificates keep their list order in the CertPath. An IOException from the stream
            // passes through unchanged, and other failures are wrapped.
            strm.write(path.getEncoded(format));
        } 
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    public void dispose() {
        // Only calls invalidate; the certificate array is kept.
        invalidate();
    }


}
