/*
 * Adapts a HostNameVerifier to the JSSE HostnameVerifier interface. verify converts the session's
 * peer certificates into Cert objects and hands them to the wrapped verifier, which reports a
 * mismatch by throwing. If there is no wrapped verifier, it defers to the JVM-wide
 * HttpsURLConnection default. The connection given to the constructor is only checked for null:
 * while it is null, every host is rejected.
 */
package com.tibco.security.ssl.fips;

import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.ssl.HostNameVerifier;

import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Adapts a HostNameVerifier to the JSSE HostnameVerifier interface.
 */
public class CertHostnameVerifier implements HostnameVerifier
{
    
    HostNameVerifier    hostNameVerifier    = null;
    HttpsURLConnection  connection          = null;
    
    public CertHostnameVerifier(HostNameVerifier hnv, HttpsURLConnection conn) 
    {
        hostNameVerifier = hnv;
        connection = conn;
    }
        
    /*
     * Without a connection the host name is rejected.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (connection == null)
            return false;
        
        if (hostNameVerifier != null) {
            try {
                // Any failure counts as a rejection, including the exception thrown when the peer
                // is unauthenticated and a failed Cert conversion.
                Certificate[] sslPeerCerts = session.getPeerCertificates();
                
                Cert[] certificates = new Cert[sslPeerCerts.length];
                
                for (int i = 0; i < sslPeerCerts.length; i++) {
                    certificates[i] = CertFactory.createCert(sslPeerCerts[i]);
                }
                
                // The wrapped verifier returns nothing useful; only the absence of an exception
                // signals a match.
                hostNameVerifier.verify(certificates, null, hostname);
                
                // If no exception was thrown so far it means verification was successful.
                return true;
            } catch (Exception e) {
                return false;
            }
        } 
        else {
            HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // If the default is itself an instance of this adapter, the host is rejected rather
            // than delegating, so the check cannot loop back into an adapter with no wrapped
            // verifier.
            if (defaultVerifier == null || defaultVerifier instanceof CertHostnameVerifier)
                return false;
            return defaultVerifier.verify(hostname, session);
        }
    }
}
