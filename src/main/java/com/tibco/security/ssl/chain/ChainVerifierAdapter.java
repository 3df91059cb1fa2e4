/*
 * Adapts the SSL library's certificate chain callback to the project's CertificateVerifier and
 * trusted certificate store. The constructor copies every trusted certificate into the superclass
 * trust list. verifyChain passes the whole check to the superclass when default authentication is
 * enabled, and otherwise chooses verifyServer or verifyClient by serverMode. Each of those two
 * either validates through the JDK when CertChainVerifier.IMPLICIT_CA_CHAIN is set, or converts
 * the chain, traces it, optionally runs the superclass check, and then asks the verifier to
 * authenticate. Errors are reported as false, with details written to the optional log.
 */
package com.tibco.security.ssl.chain;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ssl.CertificateVerifier;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class ChainVerifierAdapter extends ChainVerifier {
	
    CertificateVerifier certificateVerifier;
    /**
     * Taken from the verifier's performDefaultAuthentication; when true, the superclass's own
     * chain verification is used.
     */
    boolean entrustEnabled;
    boolean serverMode;
    /**
     * May be null, so every write to it is guarded.
     */
    PrintStream log;
    
    private final TrustedCerts trustedCerts;

    public ChainVerifierAdapter(CertificateVerifier verifier, PrintStream trace, boolean serverMode) throws AXSecurityException {
        certificateVerifier = verifier;
        this.serverMode = serverMode;
        entrustEnabled = verifier.performDefaultAuthentication();
        log = trace;
        trustedCerts = verifier.getTrustedCerts();
        // With no trusted certificate store, the superclass trust list stays empty.
        if(verifier == null || this.trustedCerts == null) {
        	return;
        }
        Cert list[] = trustedCerts.getCertificateList();
        for(int i = 0; i < list.length; i++) {
            // Each Cert's contents are cast to X509Certificate, so non-X.509 contents would throw
            // a ClassCastException out of the constructor.
            addTrustedCertificate((X509Certificate)list[i].getContents());
        }
    }
    
    /**
     * Returns an empty list of trusted Principals
     */
    public Enumeration<Principal> getTrustedPrincipals() {
        return EmptyEnumeration.empty();
    }
    
    /**
     * Like getTrustedPrincipals, this reports no principals, even though certificates were added
     * in the constructor.
     */
    public Principal[] getTrustedPrincipalsArray() {    
        return new Principal[0];
    }

    /**
     * Called if a client certificate is requested or required.
     */
    protected boolean verifyClient(X509Certificate[] pubKeyChain, SSLTransport socket) {
        try {
            if (pubKeyChain == null) {
                if (log != null)
                    log.println("Error: expected a client certificate, no certificate received");
                return false;
            }
            
            // This path skips tracing, the superclass check and the verifier; the chain is
            // accepted whenever chain_validate_jdk returns normally.
            if (CertChainVerifier.IMPLICIT_CA_CHAIN) { //explicitly use SunJSSE implicit cert chain validation
                CertChainVerifier.chain_validate_jdk(pubKeyChain, trustedCerts, false);
                return true;
            }

            
            Cert certs[] = CertUtils.convertCertificateList(pubKeyChain);
            
            if (certificateVerifier != null)
                certificateVerifier.trace(certs);
            
            if (entrustEnabled) {
                // Runs only when default authentication is enabled, and a failure here rejects the
                // chain before the verifier is consulted.
                if (!super.verifyClient(pubKeyChain, socket)) {
                    if (log != null)
                        log.println("Entrust chain verification failed for client");
                        return false;
                }
                if (log != null)
                    log.println("Entrust chain verification ok");
            }
            
            // Without a verifier, passing the optional superclass check is enough to accept the
            // chain.
            if (certificateVerifier == null)
                return true;
            
            certificateVerifier.authenticateClient(certs);
            if (log != null)
                log.println("client verification ok");
            
            return true;
        } catch (AXSecurityException e) {
            if (log != null) {
                log.println("client verification failed:");
                e.printStackTrace(log);
            }
            // An AXSecurityException from conversion, tracing or authentication becomes a
            // rejection rather than propagating to the SSL layer.
            return false;
        } 
    }
    
    /**
     * Called by the SSL API to verify the chain.  
     */
    protected boolean verifyServer(X509Certificate[] pubKeyChain, SSLTransport socket) {
        try {
            if(CertChainVerifier.IMPLICIT_CA_CHAIN) {
                
                // Each certificate is re-parsed from its DER encoding through the standard X.509
                // CertificateFactory, so chain_validate_jdk receives certificate objects from the
                // JDK provider.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                System.out.println(cf.getProvider());
                X509Certificate newChain[] = new X509Certificate[pubKeyChain.length];
                for(int i = 0; i < pubKeyChain.length; i++) {
                    InputStream certIn = new ByteArrayInputStream(pubKeyChain[i].getEncoded());
                    newChain[i] = (X509Certificate) cf.generateCertificate(certIn);
                }
                
                CertChainVerifier.chain_validate_jdk(newChain, trustedCerts, false);
                return true;
            }
            
            Cert certs[] = CertUtils.convertCertificateList(pubKeyChain);
            if (certificateVerifier != null)
                certificateVerifier.trace(certs);
            if(entrustEnabled) {
                if(!super.verifyServer(pubKeyChain, socket)) {
                    if (log != null)
                        log.println("Entrust chain verification failed for client"); 
                    return false;
                }
                if(log != null)
                    log.println("Entrust chain verification ok");
            }
            
            if(certificateVerifier == null)   
                return true;
            
            certificateVerifier.authenticateServer(certs);
            
            if(log != null)
                log.println("server verification ok");
            
            return true;
        }
        catch (CertificateException e) {
            if(log != null) {
                log.println("server verification failed:");
                e.printStackTrace(log);
            }
            return false;
        }
        catch (AXSecurityException e) {
            if(log != null) {
                log.println("server verification failed:");
                e.printStackTrace(log);
            }
            return false;
        }
    }
    
    public boolean verifyChain(X509Certificate[] pubKeyChain, SSLTransport socket) {
        // With default authentication enabled, serverMode is ignored, and the superclass decides
        // the whole chain.
        if(entrustEnabled)
            return super.verifyChain(pubKeyChain, socket);
        // When serverMode is true, verifyServer runs; when it is false, verifyClient runs.
        if(serverMode)
            return this.verifyServer(pubKeyChain, socket);
        else
            return this.verifyClient(pubKeyChain, socket);
    }
}
