/*
 * Sets up the Entrust toolkit as a registered crypto provider and returns Entrust-backed
 * implementation objects for the security config. All setup happens in the constructor. It either
 * reuses an already registered "Entrust" provider or initializes the engine and registers it, in
 * normal placement also adding the IAIK JSSE provider and a TIBCO wrapper at the front. It then
 * looks the provider up and picks a random number generator. Each allocate or get-verifier method
 * returns a new object per call, while the provider, generator and FIPS flag stay fixed after
 * construction.
 */
package com.tibco.security.providers;

import com.entrust.toolkit.security.fips.SecurityEngine;
import com.entrust.toolkit.security.provider.Initializer;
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
import com.tibco.security.impl.entrust61.CertImpl;
import com.tibco.security.impl.entrust61.EncryptedByteArrayImpl;
import com.tibco.security.impl.entrust61.Entrust61ChainVerifier;
import com.tibco.security.impl.entrust61.Entrust61EncryptedStringBuffer;
import com.tibco.security.impl.entrust61.EntrustIdentity;
import com.tibco.security.impl.entrust61.EntrustPrivateKeyPK;
import com.tibco.security.impl.entrust61.ShroudedPKImpl;
import com.tibco.security.impl.entrust61.TrustedCertsImpl;
import com.tibco.security.impl.j2se.CSRImpl;

import iaik.security.jsse.provider.IAIKJSSEProvider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;

/**
 * The Entrust SecurityVendor
 */
public class SecurityVendor_entrust61 extends SecurityConfig {
    /**
     * The provider registered under the name Entrust, looked up after setup; getJCEProvider and
     * getProvider report it.
     */
    private final Provider provider;
    private final SecureRandom secureRandom;
    private final boolean fipsMode;

    public SecurityVendor_entrust61(SecureRandom rand, boolean fipsMode) {
        try {
            // initialize Entrust crypto
            boolean isEntrustProviderRegistered = Security.getProvider("Entrust") != null;
            if (fipsMode) {
                logger.debug("System already has these crypto providers:");
                for (Provider p : Security.getProviders()) {
                    if (p.getName().equals("Entrust"))
                        logger.debug(p.toString());
                }
                logger.debug("End of crypto providers");
            }
            // The registration check ran before any setup, so an Entrust provider installed
            // elsewhere is kept as is. In that case FIPS mode can only be confirmed, not switched
            // on, and a mismatch fails construction.
            if (isEntrustProviderRegistered) {
                if (fipsMode && !SecurityEngine.isInFIPSMode()) {
                    throw new IllegalStateException("Entrust is already installed and apparently not in FIPS mode");
                }
                logger.info("Entrust provider is already installed; won't insert anything.");
            } else {
                // Boolean.getBoolean reads the system property named by ADD_ENTRUST_LAST and is
                // true only when it is set to "true" in any case; unset means normal placement.
                boolean isEntrustProviderLast = Boolean.getBoolean(ADD_ENTRUST_LAST);
                try {
                    logger.info("Initializing Entrust crypto provider in " + (fipsMode ? "" : "NON ") + "FIPS 140-2 mode; " +
                            "insert provider as " + (isEntrustProviderLast ? "last" : "normal"));
                    SecurityEngine.initialize(fipsMode); // can throw SecurityException
                } catch (SecurityException e) {
                    logger.error("Error while initializing: ", e);
                    // getMaxAllowedKeyLength("*") returns Integer.MAX_VALUE only under the
                    // unlimited cryptography policy, so a FIPS failure under a restricted policy
                    // is reported with that cause; any other failure is rethrown unchanged.
                    if (fipsMode && Cipher.getMaxAllowedKeyLength("*") != Integer.MAX_VALUE) {
                        throw new SecurityException("Unlimited jurisdiction policy needed for FIPS mode.");
                    }
                    throw e;
                }

                // register Entrust with the Java crypto framework
                // either as the 1st provider (normal), or as the last provider
                Initializer.getInstance().setProviders(isEntrustProviderLast ? 4 : 1);

                // The JSSE providers are added only in normal placement; with last placement
                // nothing else is inserted.
                if (!isEntrustProviderLast) {
                    // register IAIK's JSSE provider and put the TIBCO wrapper in front of everything
                    IAIKJSSEProvider.addAsProvider();

                    TIBCOJSSEWrapperProvider tibcoJSSEProvider = new TIBCOJSSEWrapperProvider();
                    // Position 1 puts the wrapper ahead of every provider registered so far,
                    // including the IAIK one just added.
                    Security.insertProviderAt(tibcoJSSEProvider, 1);
                }
            }
            // Looked up by name on both paths, so the field holds whichever Entrust provider is
            // actually registered, found or newly installed.
            this.provider = Security.getProvider("Entrust");
            if (provider == null) {
                throw new SecurityException("Can't locate the Provider");
            }

            // A caller's generator is used unchanged; the assert is checked only when the JVM runs
            // with assertions enabled.
            if (rand != null) {
                this.secureRandom = rand;
                // the caller's RNG is not allowed in FIPS mode
                assert !fipsMode;
            } else {
                // The generator name depends on mode and policy. For example, non-FIPS with a
                // 128-bit AES limit gives X9_31usingDESede, while FIPS mode or an AES limit of 256
                // or more gives X9_31usingAES256.
                String algorithm = "X9_31";
                if (!fipsMode && Cipher.getMaxAllowedKeyLength("AES") < 256) {
                    algorithm += "usingDESede";
                } else {
                    algorithm += "usingAES256";
                }
                logger.debug("using " + algorithm);
                // Requested from the Entrust provider object itself, so an algorithm it lacks
                // raises NoSuchAlgorithmException, wrapped below as an unchecked
                // SecurityException.
                this.secureRandom = SecureRandom.getInstance(algorithm, this.provider);
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw new SecurityException(nsae);
        }
        // Assigned after the try because every catch path throws, so the final field is set only
        // when setup succeeds.
        this.fipsMode = fipsMode;
    }

    @Override
    public String getJCEProvider(int purpose) {
        // Certificate management is routed to the provider named IAIK; every other purpose uses
        // the Entrust provider's name.
        return purpose == CERTIFICATE_MANAGEMENT ? "IAIK" : provider.getName();
    }

    @Override
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
    public Identity allocateIdentity() throws AXSecurityException {
        return new EntrustIdentity();
    }

    @Override
    public Cert allocateCert() throws AXSecurityException {
        return new CertImpl();
    }

    @Override
    public PK allocatePK() throws AXSecurityException {
        return new EntrustPrivateKeyPK();
    }

    @Override
    public ShroudedPK allocateShroudedPK() throws AXSecurityException {
        return new ShroudedPKImpl();
    }

    @Override
    public TrustedCerts allocateTrustedCerts() throws AXSecurityException {
        return new TrustedCertsImpl();
    }

    @Override
    public X509Verifier getX509Verifier() throws AXSecurityException {
        return new Entrust61ChainVerifier();
    }

    @Override
    public CSR allocateCSR() throws AXSecurityException {
        return new CSRImpl();
    }

    @Override
    public EncryptedByteArray allocateEncryptedByteArray() throws AXSecurityException {
        return new EncryptedByteArrayImpl();
    }

    @Override
    public EncryptedStringBuffer allocateEncryptedStringBuffer() throws AXSecurityException {
        return new Entrust61EncryptedStringBuffer();
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public boolean isFIPSMode() {
        return fipsMode;
    }
}
