// Stand-in for IAIK's JSSE provider iaik.security.jsse.provider.IAIKJSSEProvider, written from its
// callers (providers/SecurityVendor_entrust61, TIBCOCtxWrapper, TrustManagerFactoryWrapper): the
// provider "IAIK_JSSE" with SSLContext TLS and TrustManagerFactory PKIX, served by SunJSSE.
package iaik.security.jsse.provider;

import com.entrust.toolkit.security.provider.DelegatingProvider;

import java.security.Security;

public class IAIKJSSEProvider extends DelegatingProvider {
    private static final long serialVersionUID = 1L;

    public IAIKJSSEProvider() {
        super("IAIK_JSSE", "Stand-in for IAIK's JSSE provider");
        delegate("SSLContext", "TLS", "SunJSSE", "TLS");
        delegate("TrustManagerFactory", "PKIX", "SunJSSE", "PKIX");
    }

    /** Adds the provider after all others unless it is installed already. */
    public static void addAsProvider() {
        if (Security.getProvider("IAIK_JSSE") == null)
            Security.addProvider(new IAIKJSSEProvider());
    }
}
