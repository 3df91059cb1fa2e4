/*
 * Turns a CertificateVerifier's trusted certificates into PKIX trust managers backed by an
 * in-memory BCFKS key store from the BCFIPS provider. It first checks whether a
 * DefaultCertificateVerifier carries a custom hostname verifier and only logs a warning, then
 * loads each trusted certificate as an entry and initializes the factory with that store.
 * SSLClientImpl and SSLEngineFactory both call it while building their SSLContext.
 */
package com.tibco.security.ssl.fips;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.DefaultCertificateVerifier;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TrustManagerBuilder {
  static final Logger logger = LoggerFactory.getLogger("com.tibco.security.ssl");
  
  static TrustManager[] buildTrustManagers(CertificateVerifier certificateVerifier)
      throws NoSuchAlgorithmException, KeyStoreException,
      NoSuchProviderException, IOException, CertificateException,
      AXSecurityException {
    
    if (certificateVerifier != null && (certificateVerifier instanceof DefaultCertificateVerifier)) {
      DefaultCertificateVerifier defCertVerifier = (DefaultCertificateVerifier) certificateVerifier;
      // Only a warning is logged and building continues; Boolean.getBoolean is true only when the
      // system property equals "true", ignoring case.
      if (defCertVerifier.hasCustomHostnameVerifier() &&
          ! Boolean.getBoolean("com.tibco.security.ssl.DontThrowCustomHostanameVerifierError")) {
        
        logger.warn("No custom hostname verification allowed in FIPS mode. " +
            "You may disable this warning by setting java property " +
            "com.tibco.security.ssl.DontThrowCustomHostanameVerifierError to true. " +
            "Note that the custom name verification will not happen and the server name must match the certificate.");
      }
    }

    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");

    // Throws NoSuchProviderException when the BCFIPS provider is not registered.
    KeyStore keyStore = KeyStore.getInstance("BCFKS", "BCFIPS");

    keyStore.load(null, null); // creates an empty one in memory
    
    /* Load the verifier's trusted certificates into the in-memory KeyStore,
     * which then backs the PKIX trust managers.
     */
    if (certificateVerifier != null) {
      TrustedCerts trustedCerts = certificateVerifier.getTrustedCerts();
      if (trustedCerts != null) {
        Cert[] certs = trustedCerts.getCertificateList();
        for (int c = 0; c < certs.length; c++) {
          // The alias is the index with "1" appended, for example 0 gives "01" and 12 gives "121";
          // dropping the trailing digit recovers the index, so aliases never collide.
          keyStore.setCertificateEntry(c + "1", certs[c].getCertificate());
        }
      }
    }
    // With a null verifier or no trusted certificates the store is still empty at this point.
    tmf.init(keyStore);
    
    return tmf.getTrustManagers();
  }
}
