/*
 * Loads a single vendor-specific SSL implementation by reflection and hands it out as the shared
 * factory for SSL servers, clients, socket factories and engines, which each subclass builds in
 * its own way. System properties are read once, at class load, into constants that say which
 * protocol versions clients and servers enable, with an optional explicit protocol list for each
 * side. getInstance reads the configured vendor, initializes the security configuration if it is
 * not yet initialized, and then calls init, which loads a subclass only while no instance exists.
 * A static block also records whether the JCE imposes any key length limit.
 */
package com.tibco.security.ssl;

import com.tibco.crypto.util.cryptoVersion;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.ssl.util.FilterCiphers;

import java.io.PrintStream;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory to create SSL clients and servers.
 * <p><p>
 * Loads the vendor-specific SSL implementation.
 * <p><p>
 * Contains the following system properties which allow the
 * user to configure SSL connections.
 *
 * <table>
 * <th><td>Property</td><td>Type</td><td>Default</td></th>
 * <tr><td>com.tibco.security.ssl.client.EnableSSLv3</td><td>boolean</td><td>false</td></tr>
 * <tr><td>com.tibco.security.ssl.server.EnableSSLv3</td><td>boolean</td><td>false</td></tr>
 * <tr><td>com.tibco.security.ssl.client.EnableTLSv1</td><td>boolean</td><td>true</td></tr>
 * <tr><td>com.tibco.security.ssl.server.EnableTLSv1</td><td>boolean</td><td>true</td></tr>
 * <tr><td>com.tibco.security.ssl.client.EnableTLSv11</td><td>boolean</td><td>true</td></tr>
 * <tr><td>com.tibco.security.ssl.server.EnableTLSv11</td><td>boolean</td><td>true</td></tr>
 * <tr><td>com.tibco.security.ssl.client.EnableTLSv12</td><td>boolean</td><td>true</td></tr>
 * <tr><td>com.tibco.security.ssl.server.EnableTLSv12</td><td>boolean</td><td>true</td></tr>
 * <tr><td>com.tibco.security.ssl.client.EnableTLSv13</td><td>boolean</td><td>false</td></tr>
 * <tr><td>com.tibco.security.ssl.server.EnableTLSv13</td><td>boolean</td><td>false</td></tr>
 * <tr><td>com.tibco.security.ssl.client.ExplicitProtocols</td><td>String</td><td>not set</td></tr>
 * <tr><td>com.tibco.security.ssl.server.ExplicitProtocols</td><td>String</td><td>not set</td></tr>
 * <tr><td>com.tibco.security.ssl.server.EnableSSLv2Hello</td><td>boolean</td><td>true, false on IBM JVMs</td></tr>
 * </table>
 * 
 * <table>
 * <th><td>Property</td><td>Type</td><td>example/notes</td></th>
 * <tr><td>com.tibco.security.ssl.client.ExplicitProtocols</td><td>String</td><td>"SSLv3,TLSv1,TLSv1.1,TLSv1.2,TLSv1.3"</td></tr>
 * 
 * </table>
 * 
 *
 * @see SSLServer
 */
public abstract class SSLFactory {
	
	/**
	 * Set once by init and never cleared, so the first vendor that loads successfully stays in use
	 * for the life of the class.
	 */
	static SSLFactory instance = null;

    public static final String DEBUG_PROPERTY = "ssldebug";
    
    protected static final Logger logger = LoggerFactory.getLogger(SSLFactory.class);
    
    /**
     * True only when the JCE reports no maximum key length; stays false if that query throws.
     */
    protected static final boolean unlmtd;
    
    /**
     * Used only to choose the default for server_enableSSLv2Hello.
     */
    private static final boolean ibmVendor;
    
    static {
    	// This block must stay above the field initializers that read ibmVendor, because static
    	// initializers run in source order.
    	boolean isIbm = false;
    	try {
    		// If java.vendor is unset, startsWith throws a NullPointerException, which is caught,
    		// so the JVM is treated as not IBM.
    		isIbm = System.getProperty("java.vendor").startsWith("IBM");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	ibmVendor = isIbm;
    }
    
    public static final boolean client_enableSSLv3 = 
    	Boolean.parseBoolean(System.getProperty("com.tibco.security.ssl.client.EnableSSLv3", "false"));
    
    public static final boolean server_enableSSLv3 = 
    	Boolean.parseBoolean(System.getProperty("com.tibco.security.ssl.server.EnableSSLv3", "false"));
    
    public static final boolean client_enableTLSv1 = 
       Boolean.parseBoolean(System.getProperty("com.tibco.security.ssl.client.EnableTLSv1", "true"));
    
    public static final boolean server_enableTLSv1 = 
        Boolean.parseBoolean(System.getProperty("com.tibco.security.ssl.server.EnableTLSv1", "true"));
    
    public static final boolean client_enableTLSv11 = 
        Boolean.parseBoolean(System.getProperty("com.tibco.security.ssl.client.EnableTLSv11", "true"));
    
    public static final boolean server_enableTLSv11 = 
        Boolean.parseBoolean(System.getProperty("com.tibco.security.ssl.server.EnableTLSv11", "true"));
    
    public static final boolean client_enableTLSv12 = 
        Boolean.parseBoolean(System.getProperty("com.tibco.security.ssl.client.EnableTLSv12", "true"));
    
    public static final boolean server_enableTLSv12 = 
        Boolean.parseBoolean(System.getProperty("com.tibco.security.ssl.server.EnableTLSv12", "true"));
    
    public static final boolean client_enableTLSv13 = 
    	Boolean.parseBoolean(System.getProperty("com.tibco.security.ssl.client.EnableTLSv13", "false"));
    
    public static final boolean server_enableTLSv13 = 
        Boolean.parseBoolean(System.getProperty("com.tibco.security.ssl.server.EnableTLSv13", "false"));
    
    /**
     * Null when the property is unset.
     */
    public static final String client_explicitProtocols = System.getProperty("com.tibco.security.ssl.client.ExplicitProtocols");
    
    public static final String server_explicitProtocols = System.getProperty("com.tibco.security.ssl.server.ExplicitProtocols");
    
    /**
     * The default flips with the JVM: "true" on non-IBM JVMs and "false" on IBM ones, and an
     * explicit property overrides either.
     */
    public static final boolean server_enableSSLv2Hello =
        Boolean.parseBoolean(System.getProperty("com.tibco.security.ssl.server.EnableSSLv2Hello", Boolean.toString(!ibmVendor)));
    
    // Unlimited strength crypto is available when no key length limit applies
    static {
    	boolean unlimited = false;
    	try {
    		// getMaxAllowedKeyLength returns Integer.MAX_VALUE only when no jurisdiction limit
    		// applies, so any smaller value leaves unlimited false.
    		unlimited = Cipher.getMaxAllowedKeyLength("*") == Integer.MAX_VALUE;
    	} catch (NoSuchAlgorithmException e) {
    		logger.error(e.toString(), e);
    	}
    	unlmtd = unlimited;
    }
    
    /**
     * Created after every protocol constant above has been initialized.
     */
    public static final FilterCiphers filter_ciphers = new FilterCiphers();
    
    /** 
     * Setup SSL and cryptographic tokens. 
     */
    static public void init(String vendor) throws AXSecurityException {
        // A later call with a different vendor name has no effect once an instance exists.
        if(instance != null)
            return;
        
        try {
            // The "j2se" alias is matched case-insensitively, so "J2SE" also loads the jsse
            // provider; so does "entrust61", whose JSSE wrapper provider serves SSL.
            if(vendor.equalsIgnoreCase("j2se") || vendor.equalsIgnoreCase("entrust61"))
                vendor = "jsse";
            // For example, vendor "J2SE" becomes the class name
            // com.tibco.security.providers.SSLFactory_jsse. asSubclass throws if that class does
            // not extend SSLFactory, and newInstance needs an accessible no-argument constructor.
            instance = ((Class.forName("com.tibco.security.providers.SSLFactory_" + vendor)).asSubclass(SSLFactory.class)).newInstance();
        } 
        catch (Exception e) {
        	// Every failure, including a null vendor that makes equalsIgnoreCase throw, is logged
        	// and rethrown as AXSecurityException, which carries the crypto library version.
        	logger.error("Cannot initialize security vendor", e);
            throw new AXSecurityException("Cannot initialize SSL vendor '" + vendor + "', got: " + e + " (TIBCrypt " + cryptoVersion.getVersion() + ")", e);
        }
    }
    
    static public SSLFactory getInstance()  {
        try {
            // The security configuration is initialized before the vendor class loads, so the
            // subclass constructor can rely on it.
            String vendor = TIBCOSecurity.getVendor();
            if (!SecurityConfig.isInitialized())
                SecurityConfig.init();
            init(vendor);
        } catch (Exception e) {
        	logger.error("While initializing SSLFactory ", e);
            // Checked failures become unchecked here, so callers of getInstance never see
            // AXSecurityException.
            throw new RuntimeException("While initializing SSLFactory "+e, e);
        }
        return instance;
    }
    
    /**
     * The int[] overloads take explicit cipher suite numbers, and the CipherStrength overloads
     * take a strength level instead.
     */
    public abstract SSLServer createSSLServer(Identity i, CertificateVerifier v, boolean request, int[] cs, PrintStream oeio) throws AXSecurityException;
    public abstract SSLServerSocketFactory createSSLServerSocketFactory(Identity i, CertificateVerifier v, boolean request, int[] cs, PrintStream oeio) throws AXSecurityException;
    public abstract SSLServerSocketFactory createSSLServerSocketFactory(Identity i, CertificateVerifier v, RestrictedCiphers.CipherStrength cs) throws AXSecurityException;
    public abstract SSLClient createSSLClient(Identity i, CertificateVerifier v, int[] cs, PrintStream oeio) throws AXSecurityException;
    public abstract SSLSocketFactory createSSLClientFactory(Identity i, CertificateVerifier v, int[] cs, PrintStream oeio) throws AXSecurityException;
    public abstract SSLSocketFactory createSSLClientFactory(Identity i, CertificateVerifier v, RestrictedCiphers.CipherStrength cs) throws AXSecurityException;
    public abstract int[] getSupportedCipherSuites();
    public abstract boolean isCipherSuiteSupported(int c);
    public abstract SSLEngine createSSLEngine (Identity identity, CertificateVerifier certificateVerifier, RestrictedCiphers.CipherStrength cs, PrintStream log)
	throws AXSecurityException;
    
    public abstract SSLInfo getSSLInfo(Socket s) throws AXSecurityException;
}
