package com.tibco.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TIBCOSecurityTest {

    @Test
    public void versionComesFromTheBuild() {
        String version = TIBCOSecurity.getVersionString();
        assertEquals(version, TIBCOSecurity.getMajorVersion() + "." + TIBCOSecurity.getMinorVersion()
                + "." + TIBCOSecurity.getPatchLevel());
    }
}
