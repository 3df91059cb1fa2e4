package com.tibco.security.smime;

import static org.junit.Assert.assertTrue;

import com.tibco.security.TIBCOSecurity;
import com.tibco.security.impl.bouncycastle.KeyStoreIdentity;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * S/MIME in FIPS mode, in a JVM of its own: the j2se vendor's cases, now with the identities of
 * the bcfips vendor.
 */
public class SMIMEFipsTest {

    @BeforeClass
    public static void fips() throws Exception {
        // Must run before setUp, so the shared identities are built by the bcfips vendor.
        TIBCOSecurity.init("bcfips", true, null);
        SMIMETest.setUp();
    }

    @Test
    public void signVerifyEncryptDecrypt() throws Exception {
        // Confirms that setUp made bcfips identities.
        assertTrue(SMIMETest.signerId instanceof KeyStoreIdentity);
        // Runs SMIMETest's cases on its static fields, under the FIPS setup above.
        SMIMETest smime = new SMIMETest();
        smime.verifySignedOutput();
        smime.encryptAndDecrypt();
    }
}
