/*
 * Checks that the version string is major.minor.patch as given by the separate getters, and that
 * asking for FIPS mode after a non-FIPS init fails and leaves FIPS mode off.
 */
package com.tibco.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TIBCOSecurityTest {

    @Test
    public void versionComesFromTheBuild() {
        String version = TIBCOSecurity.getVersionString();
        assertEquals(version, TIBCOSecurity.getMajorVersion() + "." + TIBCOSecurity.getMinorVersion()
                + "." + TIBCOSecurity.getPatchLevel());
    }

    @Test
    public void fipsAfterANonFipsStartIsRefused() throws Exception {
        TIBCOSecurity.init("j2se");
        try {
            // FIPS must be chosen at the first init; once j2se is active, the switch raises
            // AXSecurityException.
            TIBCOSecurity.init("bcfips", true, null);
            fail("FIPS mode after a non-FIPS start");
        } catch (AXSecurityException expected) {
        }
        assertFalse(TIBCOSecurity.getFIPSMode());
    }
}
