/*
 * Verifies a certificate chain with the IAIK SimpleChainVerifier, but tolerates the base check's
 * unhandled-critical-extension error and afterwards validates the whole chain with the Entrust
 * ExtensionTester. verifyChain clears a flag, runs the base verification, during which the
 * checkExtensions hook may set the flag, and then runs the tester only if it was set. The flag
 * lives on the instance between these steps.
 */
package com.tibco.security.impl.entrust61;

import com.entrust.toolkit.exceptions.ExtensionException;
import com.entrust.toolkit.x509.CertVerifier;
import com.entrust.toolkit.x509.certstore.CertificateGraph;
import com.entrust.toolkit.x509.testlets.ExtensionTester;
import com.tibco.security.AXSecurityException;

import iaik.x509.SimpleChainVerifier;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Chain verifier based on iaik.x509.SimpleChainVerifier that tolerates unhandled
 * critical extensions during the basic check and then validates the chain with
 * the Entrust extension tester.
 */
class SimpleChainVerifierWithOverride extends SimpleChainVerifier implements ChainVerifier
{
    private static final long serialVersionUID = 1L; 
    private transient boolean unhandledCriticalExtension;
  
	protected void checkExtensions(X509Certificate[] certChain, int index) throws CertificateException
	{
		try {
			super.checkExtensions(certChain, index);
		} catch (CertificateException e) {
			// Only errors with this exact message prefix are swallowed; every other extension
			// error still propagates.
			if (e.getMessage().startsWith("Unhandled CRITICAL extension: "))
				unhandledCriticalExtension = true;
			else
				throw e;
		}
	}

	public boolean verifyChain(X509Certificate[] certChain) throws CertificateException {
        // Reset so a flag left by an earlier chain does not trigger the extra check.
        unhandledCriticalExtension = false;
        boolean valid = super.verifyChain(certChain);
        if (unhandledCriticalExtension) {
            try {
                // The last element is used as the trust anchor for the tester.
                iaik.x509.X509Certificate caCert = (iaik.x509.X509Certificate)certChain[certChain.length - 1];
                ExtensionTester tester = new ExtensionTester(new CertVerifier(caCert, null, null));
                iaik.x509.X509Certificate[] certTree = new iaik.x509.X509Certificate[certChain.length];
                System.arraycopy(certChain, 0, certTree, 0, certChain.length);
                tester.validate(certTree);
            } catch (ExtensionException e) {
                throw new CertificateException(e);
            } finally {
                // Clears Entrust's shared certificate graph whether validation passed or failed.
                CertificateGraph.Graph().clear();
            }
        }
        // The tester can only throw; the returned value comes from the base verification.
        return valid;
    }
	
	public boolean verifyChain(iaik.x509.X509Certificate[] certChain) throws AXSecurityException
    {
        try {
            // The cast selects the other overload rather than recursing.
            return verifyChain((X509Certificate[])certChain);
        }
        catch(CertificateException e) { throw new AXSecurityException(e); }
    }
}
