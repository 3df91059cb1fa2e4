/*
 * Configures plain Java SE crypto. When the class loads, a static block makes sure a JSSE provider
 * is first in the provider list: the SunJSSE provider class by default, or the class named by the
 * jsse.providerClass property. Each constructor then sets the class-wide random generator. FIPS
 * mode is refused, so isFIPSMode is always false. Provider and generator are static and shared by
 * all instances, so the latest constructor call decides the generator seen by every instance and
 * passed to each new EncryptedByteArrayImpl; the allocate methods return new j2se implementation
 * objects.
 */
package com.tibco.security.providers;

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
import com.tibco.security.impl.j2se.CSRImpl;
import com.tibco.security.impl.j2se.CertImpl;
import com.tibco.security.impl.j2se.EncryptedByteArrayImpl;
import com.tibco.security.impl.j2se.EncryptedStringBufferImpl;
import com.tibco.security.impl.j2se.KeyStoreIdentity;
import com.tibco.security.impl.j2se.PrivateKeyPK;
import com.tibco.security.impl.j2se.ShroudedPKImpl;
import com.tibco.security.impl.j2se.TrustedCertsImpl;
import com.tibco.security.impl.j2se.X509VerifierImpl;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

/**
 * The J2SE SecurityVendor.
 */
@SuppressWarnings({"unchecked"})
public class SecurityVendor_j2se extends SecurityConfig {

    // we share these across SecurityVendor_j2se's
    static Provider jsseProvider;
    static SecureRandom secureRandom = null;
    public static final String JSSE_PROPERTY_STRING = "jsse.providerClass";

    // Initialize the JSSE provider.
    static {
        // the system property overrides the default SunJSSE provider
        String jseProviderName = System.getProperty(JSSE_PROPERTY_STRING, "com.sun.net.ssl.internal.ssl.Provider");
        Provider[] prov = Security.getProviders();
        boolean installed = false;
        if (prov.length != 0) {
            // Only the first provider is checked, by exact class name; the same class registered
            // at a later position does not count, and a new instance is then inserted at the
            // front.
            if (jseProviderName.equals(prov[0].getClass().getName())) {
                installed = true;
                logger.debug("JSSE provider " + jseProviderName + " is already installed.");
                jsseProvider = prov[0];
            }
        }
        if (!installed) {
            Class<? extends Provider> providerClass = null;
            // A null loader means SecurityConfig came from the bootstrap loader, so the
            // one-argument Class.forName is used instead.
            ClassLoader cl = SecurityConfig.class.getClassLoader();
            try {
                if (cl == null) {
                    providerClass = (Class<? extends Provider>) Class.forName(jseProviderName);
                } else {
                    providerClass = (Class<? extends Provider>) Class.forName(jseProviderName, true, cl);
                }
            } catch (ClassNotFoundException notFound) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Couldn't load " + jseProviderName + " with " + cl, notFound);
                }
                // Falls back to the thread context loader; if that is null too, providerClass
                // stays null and the check below raises ClassNotFoundException naming both
                // loaders.
                ClassLoader contextCl = Thread.currentThread().getContextClassLoader();
                if (contextCl != null) {
                    try {
                        providerClass = (Class<? extends Provider>) Class.forName(jseProviderName, true, contextCl);
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException("cannot find JSSE security provider " + jseProviderName + ": " + e, e);
                    }
                }
            }
            try
            {
                if (providerClass==null) {
                    throw new ClassNotFoundException("Couldn't load " + jseProviderName + " with own cl=" +
                            cl + " or contextCL = " + Thread.currentThread().getContextClassLoader());
                }
                logger.info("Initializing JSSE's crypto provider {} in default mode", providerClass);
                jsseProvider = providerClass.newInstance();
                // Position 1 puts the JSSE provider ahead of all others.
                Security.insertProviderAt(jsseProvider, 1);
            }
            catch (Exception e)
            {
                // Any failure here escapes the static initializer, so class loading fails with
                // ExceptionInInitializerError and later uses of the class fail with
                // NoClassDefFoundError.
                throw new RuntimeException("cannot initialize JSSE security provider: " + e, e);
            }
        }
    }

    public SecurityVendor_j2se(SecureRandom rand, boolean fipsMode) {
        // Rejected before any generator setup, so a FIPS request leaves the shared generator
        // unchanged.
        if (fipsMode)
            throw new UnsupportedOperationException("FIPS mode");
        // initialize randomness
        if (rand != null)
            secureRandom = rand;
        else {
            try {
                // SHA1PRNG comes from the first provider that offers it; a missing algorithm and
                // any other failure both become unchecked exceptions carrying only the message.
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Missing SHA1PRNG Secure Random: " + e.getMessage());
            } catch (Exception e) {
                throw new RuntimeException("cannot initialize RNG: " + e.getMessage());
            }
            // Adds 16 bytes from generateSeed to the generator's state before its first use.
            secureRandom.setSeed(secureRandom.generateSeed(16));
        }
    }

    @Override
    public String getJCEProvider(int purpose) {
        // Symmetric encryption is pinned to the provider named SunJCE; all other purposes use the
        // JSSE provider's name.
        return purpose==SYMMETRIC_ENCRYPTION ? "SunJCE" : jsseProvider.getName();
    }

    @Override
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
    public Identity allocateIdentity() throws AXSecurityException {
        return new KeyStoreIdentity();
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
        // NoClassDefFoundError means a class that CSRImpl needs is absent at run time; it is
        // turned into the checked AXSecurityException this method declares.
        try {
            return new CSRImpl();
        } catch (NoClassDefFoundError e) {
            throw new AXSecurityException("Unsupported in this release? Check that all libraries are installed " + e);
        }
    }

    @Override
    public X509Verifier getX509Verifier() throws AXSecurityException {
        return new X509VerifierImpl();
    }

    @Override
    public EncryptedByteArray allocateEncryptedByteArray() throws AXSecurityException {
        return new EncryptedByteArrayImpl(secureRandom);
    }

    @Override
    public EncryptedStringBuffer allocateEncryptedStringBuffer() throws AXSecurityException {
        return new EncryptedStringBufferImpl();
    }

    @Override
    public Provider getProvider() {
        // Returns the JSSE provider found or installed by the static block.
        return jsseProvider;
    }

    @Override
    public boolean isFIPSMode() {
        return false;
    }
}
