package com.tibco.security.impl.entrust61;

import com.entrust.toolkit.exceptions.CertificationException;
import com.entrust.toolkit.x509.CertVerifier;
import com.entrust.toolkit.x509.certstore.CertificateGraph;
import com.tibco.security.AXSecurityException;

import iaik.x509.X509Certificate;

/**
 * This class implements the verification of a certificate chain
 *
 */

class EntrustCertChainVerifier implements ChainVerifier
{
  /**
   * This method verifies the certificate chain.
   *
   * @param certs the certificate chain from subscriber to root certificate.
   *
   * @return <code>true</code> means verify OK
   * @throws AXSecurityException if the chain does not verify
   */

  public boolean verifyChain(X509Certificate[] certs) throws AXSecurityException
  {
    // The last certificate in the chain is the root and serves as the trust anchor for the
    // verifier.
    CertVerifier       verifier  = new CertVerifier(certs[certs.length-1],
                                                    null,
                                                    null);
    CertificateGraph   graph     = CertificateGraph.Graph();

    // Only the intermediates go into the graph. For a two-certificate chain the loop adds nothing.
    for (int i=1; i<certs.length-1; i++)
    {
      graph.addCertificate(certs[i]);
    }

    try
    {
      // A non-null result means success. A null result falls through to the exception, so this
      // method never returns false.
      if (verifier.validate(certs[0]) != null)
      {
        return true;
      }
    }
    catch (CertificationException e)
    {
      throw new AXSecurityException(e);
    }

    throw new AXSecurityException("certificate chain verification failed");
  }
}
