package com.tibco.security.impl.entrust61;

import com.entrust.toolkit.exceptions.CertificationException;
import com.entrust.toolkit.x509.CertVerifier;
import com.entrust.toolkit.x509.certstore.CertificateGraph;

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
   * @return <code>true</code> means verify OK, <code>false</code> otherwise
   */

  public boolean verifyChain(X509Certificate[] certs)
  {
    CertVerifier       verifier  = new CertVerifier(certs[certs.length-1],
                                                    null,
                                                    null);
    CertificateGraph   graph     = CertificateGraph.Graph();

    for (int i=1; i<certs.length-2; i++)
    {
      graph.addCertificate(certs[i]);
    }

    try
    {
      if (verifier.validate(certs[0]) != null)
      {
        return true;
      }
    }
    catch (CertificationException e)
    {
    }

    return false;
  }
}
