/*
 * Supplies IBM JCE crypto for the security config. A class-wide provider is found or installed
 * once, and each constructor then sets the class-wide random generator, using either the caller's
 * or a freshly seeded IBMSecureRandom from that provider. Because provider and generator are
 * static, all instances share them, and the newest constructor call decides the generator that
 * every instance and each new EncryptedByteArrayImpl uses. The allocate methods return new
 * objects, mostly j2se implementations with IBM-specific identity and trusted-cert types, and
 * isFIPSMode reports false whatever mode was requested.
 */
package com.tibco.security.providers;

import com.tibco.crypto.util.cryptoVersion;
import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.ShroudedPK;
import com.tibco.security.TrustedCerts;
import com.tibco.security.X509Verifier;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.impl.ibm.IbmIdentity;
import com.tibco.security.impl.ibm.TrustedCertsImpl;
import com.tibco.security.impl.j2se.CSRImpl;
import com.tibco.security.impl.j2se.CertImpl;
import com.tibco.security.impl.j2se.EncryptedByteArrayImpl;
import com.tibco.security.impl.j2se.EncryptedStringBufferImpl;
import com.tibco.security.impl.j2se.PrivateKeyPK;
import com.tibco.security.impl.j2se.ShroudedPKImpl;
import com.tibco.security.impl.j2se.X509VerifierImpl;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

public class SecurityVendor_ibm extends SecurityConfig {

    // we share these across SecurityVendor_ibm's
    static Provider jceProvider;
    static SecureRandom secureRandom = null;

    /**
     * Initialize the JCE provider
     */
    private static synchronized void initProvider(boolean fipsMode) {
        // Setup runs once per class; later calls keep the first provider even if fipsMode differs.
        // The method is synchronized on the class, so two instances cannot race here.
        if (jceProvider == null) {
            // check to see if the provider is already registered
            String jceProviderName = "IBMJCE";
            if (fipsMode) {
                jceProviderName += "FIPS";
            }
            
            // With fipsMode the name looked up is IBMJCEFIPS, otherwise IBMJCE; a registered
            // provider of that name is reused as is.
            jceProvider = Security.getProvider(jceProviderName);

            if (jceProvider == null) {   // need to manually install the JCE provider
                try
                {
                    Provider[] prov = Security.getProviders();
                    // Defaults to past the last provider; a provider whose name ends in IBMJCE
                    // moves the slot right after it.
                    int lastProv = prov.length;   // insert at very end
                    for (int i = 0; i < prov.length; i++) {
                        if (prov[i].getName().endsWith("IBMJCE")) {
                            lastProv = i + 1;  // insert next to the IBMJCE provider
                            break;
                        }
                    }
                    // The class name comes from the system property com.tibco.jceProviderClass,
                    // defaulting to the IBMJCEFIPS class, and needs a public no-argument
                    // constructor; this same default applies when fipsMode is false.
                    jceProvider =
                            Class.forName(System.getProperty("com.tibco.jceProviderClass",
                                    "com.ibm.crypto.fips.provider.IBMJCEFIPS"))
                                    .asSubclass(Provider.class)
                                    .getConstructor()
                                    .newInstance();
                    // insertProviderAt is 1-based, hence lastProv+1. With providers [A, B, IBMJCE,
                    // C], the match at index 2 gives lastProv 3 and insertion at position 4, just
                    // after IBMJCE; with no match among four providers, position 5 appends at the
                    // end.
                    Security.insertProviderAt(jceProvider, lastProv+1);
                    logger.info("Initializing IBM crypto provider in FIPS mode, TIBCO version: " + cryptoVersion.getVersion());
                    logger.trace("Provider list after initialization is: " + Arrays.toString(Security.getProviders()));
                }
                catch (Exception e)
                {
                    // When loading or construction fails, jceProvider is still null, so a later
                    // call tries the setup again; only the message is carried over.
                    throw new RuntimeException("cannot initialize security provider: " + e.getMessage());
                }
            } else {
                logger.info("IBM Crypto provider already installed " + jceProvider.getInfo());
            }
        }
    }

    public SecurityVendor_ibm(SecureRandom rand, boolean fipsMode) {
        initProvider(fipsMode);
        // initialize randomness
        if (rand == null) {  
            try {
                // Runs on every construction without a caller generator and replaces the shared
                // one; generateSeed(16) draws 16 bytes that setSeed adds to the generator's state.
                secureRandom = SecureRandom.getInstance("IBMSecureRandom", jceProvider.getName());
                secureRandom.setSeed(secureRandom.generateSeed(16));
            } catch (Exception e) {
                throw new RuntimeException("cannot initialize RNG: " + e.getMessage());
            }
        } else {
            secureRandom = rand;
        }
    }

    @Override
    public String getJCEProvider(int purpose) {
        // The purpose is ignored: every purpose maps to the one shared provider.
        return jceProvider.getName();
    }

    @Override
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
    public Identity allocateIdentity() throws AXSecurityException {
        return new IbmIdentity();
    }

    @Override
    public Cert allocateCert() throws AXSecurityException {
        return new CertImpl();
    }

    @Override
    public PK allocatePK() throws AXSecurityException {
        return new PrivateKeyPK();
    }

    @Override
    public TrustedCerts allocateTrustedCerts() throws AXSecurityException {
        return new TrustedCertsImpl();
    }

    @Override
    public ShroudedPK allocateShroudedPK() throws AXSecurityException {
        return new ShroudedPKImpl();
    }

    @Override
    public CSR allocateCSR() throws AXSecurityException {
        return new CSRImpl();
    }

    @Override
    public X509Verifier getX509Verifier() throws AXSecurityException {
        return new X509VerifierImpl();
    }

    @Override
    public EncryptedByteArray allocateEncryptedByteArray() throws AXSecurityException {
        // Passes the current shared generator, which a later constructor call may already have
        // replaced.
        return new EncryptedByteArrayImpl(secureRandom);
    }

    @Override
    public EncryptedStringBuffer allocateEncryptedStringBuffer() throws AXSecurityException {
        return new EncryptedStringBufferImpl();
    }

    @Override
    public Provider getProvider() {
        return jceProvider;
    }

    @Override
    public boolean isFIPSMode() {
        // Always false, regardless of the fipsMode given to the constructor.
        return false;
    }
}
