// Stand-in for the Entrust toolkit's com.entrust.toolkit.security.fips.SecurityEngine, written from
// its caller (providers/SecurityVendor_entrust61). The stand-ins run on the JDK's providers, which
// are no FIPS 140-2 validated module, so FIPS mode is refused.
package com.entrust.toolkit.security.fips;

public class SecurityEngine {
    private static boolean fipsMode;

    /** @throws SecurityException when FIPS mode is asked for */
    public static synchronized void initialize(boolean fips) {
        if (fips)
            throw new SecurityException("FIPS 140-2 mode is not available: the Entrust stand-ins run on the JDK's providers");
        fipsMode = false;
    }

    public static synchronized boolean isInFIPSMode() {
        return fipsMode;
    }
}
