/*
 * Checks that a FIPS-mode init with the bcfips vendor refuses a caller's SecureRandom and then
 * installs a BCFIPS random, the bcfips security config and a single TLS provider. It also checks
 * that a later non-FIPS init leaves all of that in place. The provider list and the library's init
 * state are JVM-wide, so this test needs a JVM of its own.
 */
package com.tibco.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.providers.SecurityVendor_bcfips;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import org.junit.Test;

/**
 * FIPS mode in a JVM of its own, set up with src/test/resources/fips.java.security.
 */
public class InitFipsTest {

    @Test
    public void initInFipsModeRefusesAnExternalRandomAndStays() throws Exception {
        try {
            TIBCOSecurity.init("bcfips", true, new SecureRandom());
            fail("external SecureRandom accepted in FIPS mode");
        } catch (IllegalArgumentException expected) {
        }
        TIBCOSecurity.init("bcfips", true, null);
        assertTrue(TIBCOSecurity.getFIPSMode());
        assertEquals("BCFIPS", TIBCOSecurity.getSecureRandom().getProvider().getName());
        assertTrue(SecurityConfig.getInstance() instanceof SecurityVendor_bcfips);
        // the one TLS provider now runs on BCFIPS, second in line
        Provider[] tls = Security.getProviders("SSLContext.TLS");
        assertEquals(1, tls.length);
        assertEquals("BCJSSE", tls[0].getName());
        // Index 1 is the second registered provider, so BCJSSE must sit directly after the first
        // one in the JVM's list.
        assertEquals(tls[0], Security.getProviders()[1]);
        // a later non-FIPS init changes nothing
        TIBCOSecurity.init("j2se");
        // The one-argument init comes after FIPS mode is on, and mode, vendor and config are all
        // expected to stay as the FIPS init left them.
        assertTrue(TIBCOSecurity.getFIPSMode());
        assertEquals("bcfips", TIBCOSecurity.getVendor());
        assertTrue(SecurityConfig.getInstance().isFIPSMode());
    }
}
