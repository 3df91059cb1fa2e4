// Stand-in for the Entrust toolkit's com.entrust.toolkit.security.provider.Initializer, written
// from its callers (TIBCOSecurity, which takes its presence for the toolkit's, and
// providers/SecurityVendor_entrust61): installs the providers "Entrust" (the X9.31 random
// generators, here the JDK's DRBG) and "IAIK" (the ciphers and key generators this library asks
// for, here SunJCE's), both made of DelegatingProvider.
package com.entrust.toolkit.security.provider;

import java.security.Provider;
import java.security.Security;

public class Initializer {
    private static final Initializer INSTANCE = new Initializer();

    public static Initializer getInstance() {
        return INSTANCE;
    }

    /**
     * Installs the providers "Entrust" and "IAIK" unless installed already.
     *
     * @param where 1 puts them in front of all others, any other value after them
     */
    public synchronized void setProviders(int where) {
        DelegatingProvider entrust = new DelegatingProvider("Entrust", "Stand-in for the Entrust toolkit's provider");
        entrust.delegate("SecureRandom", "X9_31usingAES256", "SUN", "DRBG");
        entrust.delegate("SecureRandom", "X9_31usingDESede", "SUN", "DRBG");
        DelegatingProvider iaik = new DelegatingProvider("IAIK", "Stand-in for IAIK's JCE provider");
        iaik.delegate("Cipher", "Rijndael", "SunJCE", "AES");
        iaik.delegate("Cipher", "DES", "SunJCE", "DES");
        iaik.delegate("Cipher", "DESede", "SunJCE", "DESede");
        iaik.delegate("Cipher", "PbeWithSHAAnd3_KeyTripleDES_CBC", "SunJCE", "PBEWithSHA1AndDESede");
        iaik.delegate("KeyGenerator", "Rijndael", "SunJCE", "AES");
        iaik.delegate("KeyGenerator", "DES", "SunJCE", "DES");
        iaik.delegate("KeyGenerator", "DESede", "SunJCE", "DESede");
        for (Provider p : new Provider[] { iaik, entrust }) {
            if (Security.getProvider(p.getName()) != null)
                continue;
            if (where == 1)
                Security.insertProviderAt(p, 1);
            else
                Security.addProvider(p);
        }
    }
}
