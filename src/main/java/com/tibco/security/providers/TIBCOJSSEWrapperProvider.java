/*
 * A security Provider that maps the SSLContext names Default, SSL, SSLv2, SSLv3, TLS and TLSv1 to
 * TIBCOCtxWrapper, and TrustManagerFactory.PKIX to TrustManagerFactoryWrapper. Once it is
 * registered, SSLContext.getInstance with any of those names builds a TIBCOCtxWrapper. On a 1.5
 * runtime it also points the JSSE default socket factory security properties at the wrapper
 * factories.
 */
package com.tibco.security.providers;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.Security;

import org.slf4j.LoggerFactory;

/**
 *
 * JSSE Provider.
 *
 */
public class TIBCOJSSEWrapperProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public TIBCOJSSEWrapperProvider() {
		super("TIBCOJSSEEntrustWrapper", 1.0, "A wrapper around Entrust's IAIKJSSEProvider making it JSSE compliant");
        // All six names map to the same class, so the protocol requested does not change what is
        // built; TIBCOCtxWrapper always asks its delegate for "TLS".
        put("SSLContext.Default", "com.tibco.security.providers.TIBCOCtxWrapper");
        put("SSLContext.SSL", "com.tibco.security.providers.TIBCOCtxWrapper");
        put("SSLContext.SSLv2", "com.tibco.security.providers.TIBCOCtxWrapper");
        put("SSLContext.SSLv3", "com.tibco.security.providers.TIBCOCtxWrapper");
        put("SSLContext.TLS", "com.tibco.security.providers.TIBCOCtxWrapper");
        put("SSLContext.TLSv1", "com.tibco.security.providers.TIBCOCtxWrapper");
        put("TrustManagerFactory.PKIX", "com.tibco.security.providers.TrustManagerFactoryWrapper");

        try
        {
        	// The match is on prefix: "1.5.0_22" qualifies, "1.6.0" and "11" do not, and a missing
        	// property becomes "" and never matches.
        	if(System.getProperty("java.version", "").startsWith("1.5"))
        	{
	        	// On Java 1.5, register the wrapper socket factories as the default ones.
	            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
	            {
	                public Void run() throws Exception
	                {
	                    // SSLServerSocketFactory.getDefault() and SSLSocketFactory.getDefault()
	                    // read these properties and create the named classes through their public
	                    // no-arg constructors, each of which builds its own TIBCOCtxWrapper.
	                    Security.setProperty("ssl.ServerSocketFactory.provider", "com.tibco.security.providers.TIBCOSSLServerSocketFactory");
	                    Security.setProperty("ssl.SocketFactory.provider", "com.tibco.security.providers.TIBCOSSLSocketFactory");
	                    return null;
	                }
	            });
        	}
        }
        catch (Exception e)
        {
            // A failure here, for example a SecurityException from setProperty, is only logged;
            // the algorithm mappings above are already in place.
            LoggerFactory.getLogger(TIBCOJSSEWrapperProvider.class).error(("While trying to set the security properties: " + e), e);
        }
    }
}
