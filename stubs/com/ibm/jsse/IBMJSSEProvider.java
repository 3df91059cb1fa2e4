/*
 * Stand-in for the IBM SDK's JSSE provider (com.ibm.jsse.IBMJSSEProvider), which
 * providers/SSLFactory_ibm adds to the provider list. It serves, under the name "IBMJSSE", the
 * SSLContext services of the JDK's SunJSSE provider, found through Security.getProvider and
 * Provider.getService.
 */
package com.ibm.jsse;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public class IBMJSSEProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public IBMJSSEProvider() {
        super("IBMJSSE", "17", "IBMJSSE stand-in on SunJSSE");
        for (String alg : new String[] {"TLS", "TLSv1.2", "TLSv1.3"})
            serve("SSLContext", alg);
    }

    private void serve(String type, String alg) {
        putService(new Service(this, type, alg, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                Provider p = Security.getProvider("SunJSSE");
                Service s = p == null ? null : p.getService(type, alg);
                if (s == null)
                    throw new NoSuchAlgorithmException("SunJSSE does not serve " + type + "." + alg);
                return s.newInstance(param);
            }
        });
    }
}
