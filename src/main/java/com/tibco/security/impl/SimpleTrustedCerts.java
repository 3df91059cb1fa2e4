/*
 * Base for trusted-certificate containers that works only through getCertificateList, init and
 * write, which subclasses supply. Lookup by subject DN goes through CertIterator, which scans the
 * current list lazily. Removal builds a shortened copy of the array and passes it to init.
 * getTrustAnchors caches one TrustAnchor per certificate until invalidate clears it.
 */
package com.tibco.security.impl;

/**
 * Common code for trusted cert container classes.
 */

public abstract class SimpleTrustedCerts
  implements com.tibco.security.TrustedCerts, java.io.Serializable
{
  private static final long serialVersionUID = 2L;

  /**
   * Transient, so after deserialization it is null and getTrustAnchors rebuilds it on first use.
   */
  private transient volatile java.util.Set<java.security.cert.TrustAnchor> trustAnchors;

  /// interface com.tibco.security.TrustedCerts (partial)

  @Override
  public void dispose()
  {
  }

  @Override
  public java.util.Iterator<com.tibco.security.Cert> getCertificates(String subjectDN)
    throws com.tibco.security.AXSecurityException
  {
    return new CertIterator(this, subjectDN);
  }

  @Override
  public com.tibco.security.Cert getUserCertificate(String subjectDN)
    throws com.tibco.security.AXSecurityException
  {
    // Returns the first certificate in list order whose subject name equals subjectDN, or null
    // when none matches; a null subjectDN matches every entry, so the first certificate of all is
    // returned.
    final java.util.Iterator<com.tibco.security.Cert> certs = getCertificates(subjectDN);
    return certs.hasNext()? certs.next(): null;
  }

  @Override
  public void removeCertificate(String subjectDN)
    throws com.tibco.security.AXSecurityException
  {
    // A subject with no match passes null on to the overload below.
    removeCertificate(getUserCertificate(subjectDN));
  }

  @Override
  public void removeCertificate(com.tibco.security.Cert c)
    throws com.tibco.security.AXSecurityException
  {
    final com.tibco.security.Cert[] certs = getCertificateList();
    if (certs == null || certs.length == 0)
      throw new com.tibco.security.AXSecurityException("certificate not found");

    // Only the first equal entry is removed; later duplicates stay in the list.
    int index = -1;

    for (int i = 0; i < certs.length; i++)
    {
      if (certs[i].equals(c))
      {
        index = i;
        break;
      }
    }

    if (index == -1)
      throw new com.tibco.security.AXSecurityException("certificate not found");

    final com.tibco.security.Cert[] nuCerts =
      new com.tibco.security.Cert[certs.length - 1];

    if (index == 0)
    {
      System.arraycopy(certs, 1, nuCerts, 0, certs.length - 1);
    }
    else if (index == certs.length - 1)
    {
      System.arraycopy(certs, 0, nuCerts, 0, index);
    }
    else
    {
      System.arraycopy(certs, 0, nuCerts, 0, index);
      // Middle case, e.g. length 5 and index 2: certs[0..1] go to nuCerts[0..1], then certs[3..4]
      // go to nuCerts[2..3], a count of 5-2-1 = 2.
      System.arraycopy(certs, index + 1, nuCerts, index, certs.length - index - 1);
    }

    init(nuCerts);
  }

  @Override
  public void toPKCS7(java.io.OutputStream p7b)
    throws java.io.IOException, com.tibco.security.AXSecurityException
  {
    write(p7b, "PKCS7");
  }

  @Override
  public java.util.Set<java.security.cert.TrustAnchor> getTrustAnchors()
    throws com.tibco.security.AXSecurityException
  {
    // Two threads may both find null and each build a set; the volatile write means any reader
    // sees a fully built set either way.
    if (trustAnchors == null)
    {
      final com.tibco.security.Cert[] certs = getCertificateList();
      final java.util.Set<java.security.cert.TrustAnchor> tas =
        new java.util.HashSet<java.security.cert.TrustAnchor>(certs.length);
      for (com.tibco.security.Cert cert: certs)
        tas.add(new java.security.cert.TrustAnchor(cert.getCertificate(), null));
      trustAnchors = tas;
    }

    return trustAnchors;
  }

  /**
   * Inalidate any cached data.
   */
  protected void invalidate() { trustAnchors = null; }

  static class CertIterator
    implements java.util.Iterator<com.tibco.security.Cert>
  {
    CertIterator(SimpleTrustedCerts certs, String subjectDN)
    {
      this.certs = certs;
      this.subjectDN = subjectDN;
      index = 0;
    }

    @Override
    public boolean hasNext()
    {
      // The lookahead is kept so that repeated hasNext calls don't skip certificates.
      if (nextCert == null)
      {
        nextCert = findNext();
      }

      return nextCert != null;
    }

    @Override
    public com.tibco.security.Cert next()
    {
      if (nextCert == null)
      {
        nextCert = findNext();
      }

      final com.tibco.security.Cert cert = nextCert;
      nextCert = null;
      return cert;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    private com.tibco.security.Cert findNext()
    {
      // The list is fetched again on each search, so index walks whatever array the container
      // holds at that moment.
      final com.tibco.security.Cert[] nuCerts = certs.getCertificateList();

      while (index < nuCerts.length)
      {
        final com.tibco.security.Cert c = nuCerts[index++];
        // Matching is exact, case-sensitive string equality on the subject name.
        if (subjectDN == null || c.getSubjectDN().getName().equals(subjectDN))
        {
          return c;
        }
      }

      return null;
    }

    private int index;
    private final String subjectDN;
    private com.tibco.security.Cert nextCert = null;

    private final SimpleTrustedCerts certs;
  }
}
