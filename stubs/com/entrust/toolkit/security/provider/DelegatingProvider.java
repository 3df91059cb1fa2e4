// Part of the stand-ins for the Entrust toolkit and IAIK, standing in for no class of theirs: a
// provider whose services are services of the JDK's own providers under other names, obtained by
// public API (Provider.getService and Provider.Service.newInstance). The stand-in providers
// "Entrust", "IAIK" (see Initializer) and "IAIK_JSSE" (IAIKJSSEProvider) are made of it.
package com.entrust.toolkit.security.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public class DelegatingProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public DelegatingProvider(String name, String info) {
        super(name, "1.0", info);
    }

    /** Serves type.algorithm with the service type.target of the JDK provider named jdkProvider. */
    public void delegate(String type, String algorithm, String jdkProvider, String target) {
        final Provider.Service service = Security.getProvider(jdkProvider).getService(type, target);
        putService(new Provider.Service(this, type, algorithm, service.getClassName(), null, null) {
            @Override
            public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                return service.newInstance(parameter);
            }

            @Override
            public boolean supportsParameter(Object parameter) {
                return service.supportsParameter(parameter);
            }
        });
    }
}
