package com.tibco.security.impl.np;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.ShroudedPK;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.TrustedCerts;
import com.tibco.security.X509Verifier;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide cryptography vendor. The concrete class is found by name as
 * com.tibco.security.providers.SecurityVendor_<vendor> and must have a (SecureRandom, boolean)
 * constructor.
 */
public abstract class SecurityVendor
{
    /**
     * Written under the class lock in init but read without it in getInstance, hence volatile.
     */
    protected static volatile SecurityVendor singleton = null;
    protected static final Logger logger =
        LoggerFactory.getLogger("com.tibco.security.impl.np." + "SecurityVendor");
    static
    {
        byte[] separator;
        try
        {
            // A missing property makes getBytes throw, which falls through to a single LF byte.
            separator = System.getProperty("line.separator").getBytes();
        }
        catch (Exception e)
        {
            logger.error("line.separator", e);
            separator = new byte[] { (byte)0x0a };
        }
        // Assigned exactly once here; the declaration below has no initializer.
        lineSeparator = separator;
    }
    protected static final byte[] lineSeparator;

    /**
     * Checks if the SecurityVendor is intialized.
     *
     * @return <code>true</code> if singleton is being used <code>false</code> otherwise
     */
    public static synchronized boolean isInitialized()
    {
        if (singleton != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Initializes the SecurityVendor with the vendor, external SecureRandom and FIPS mode
     * supplied by {@link TIBCOSecurity}.
     * This function does nothing if singleton is already in use.
     */
    public static synchronized void init()
    {

        // Once a vendor exists, later calls do nothing and the TIBCOSecurity settings are not read
        // again.
        if (singleton != null)
        {
            return;
        }
        try
        {
            // attempt initialization
            init(TIBCOSecurity.getVendor(), TIBCOSecurity.getExternalSecureRandom(),
                 TIBCOSecurity.getFIPSMode());
        }
        catch (Exception e)
        {
            logger.error("While initializing security vendor", e);
            // Unchecked, so getInstance needs no throws clause.
            throw new RuntimeException("While initializing security vendor " + e, e);
        }
    }

    /**
     * Initializes the SecurityVendor with the given vendor and SecureRandom,
     * without requesting FIPS mode.
     *
     * @param vendor   a <code>String</code> containing the name of the vendor to be used
     * @param rng a <code>SecureRandom</code> to use, or <code>null</code>
     * @exception AXSecurityException thrown if the vendor cannot be initialized
     */
    public static void init(String vendor, SecureRandom rng)
        throws AXSecurityException
    {
        init(vendor, rng, false);
    }

    /**
     * Initializes the SecurityVendor using <code>vendor</code> as the cryptography provider
     * (assuming its jar file is on the classpath).
     *
     * @param vendor   a <code>String</code> containing the name of the vendor to be used
     * @param rng a <code>SecureRandom</code> containing the random numbver generator to use
     *        for all cryptography, or <code>null</code> if the default behaviour (using a
     *        provider-specified PRNG) is desired
     * @param fipsMode whether FIPS mode is requested
     * @exception AXSecurityException thrown if <code>vendor</code> is null, FIPS mode is
     *            combined with an external PRNG, or the vendor class cannot be loaded
     *            or instantiated
     */
    public static synchronized void init(String vendor, SecureRandom rng, boolean fipsMode)
        throws AXSecurityException
    {
        // Unlike init(), this overload never checks for an existing instance and replaces any
        // singleton already set.
        if (vendor == null)
        {
            throw new AXSecurityException("null vendor specified in init()");
        }
        try
        {
            // The system property can switch FIPS on but never off.
            fipsMode = fipsMode || Boolean.getBoolean("com.tibco.security.FIPS");
            if (fipsMode && rng != null)
            {
                // Only with the override property is the external PRNG dropped; otherwise the
                // combination is refused.
                if (Boolean.getBoolean(IGNORE_PRNG_IN_FIPS))
                {
                    logger.error("Ignoring external PRNG in FIPS mode");
                    rng = null;
                }
                else
                {
                    throw new AXSecurityException("Can't specify both FIPS mode and external PRNG");
                }
            }
            if (!Boolean.getBoolean("com.tibco.security.dontInstallBcfipsProvider"))
            {
                // The provider goes first when FIPS mode is on or the vendor is BCFIPS, and last
                // otherwise.
                installBcfipsProvider(fipsMode || "BCFIPS".equalsIgnoreCase(vendor));
            }
            else
            {
                logger.debug("BCFIPS security provider will not be installed because"
                        + " com.tibco.security.dontInstallBcfipsProvider is set to TRUE");
            }
            // The vendor name is a case-sensitive class-name suffix: "BCFIPS" loads
            // SecurityVendor_BCFIPS. It receives the adjusted rng, possibly null, and the adjusted
            // FIPS flag.
            singleton =
                Class.forName("com.tibco.security.providers.SecurityVendor_" + vendor)
                     .asSubclass(SecurityVendor.class)
                     .getConstructor(SecureRandom.class, Boolean.TYPE)
                     .newInstance(rng, Boolean.valueOf(fipsMode));
        }
        catch (InvocationTargetException e)
        {
            // Reports the constructor's own exception rather than the reflection wrapper.
            logger.error("Cannot initialize security vendor", e);
            throw new AXSecurityException("Cannot initialize security vendor '" + vendor +
                                           "', got: " + e.getTargetException() +
                                           " (TIBCrypt " +
                                           com.tibco.crypto.util.cryptoVersion.getVersion() + ")", e);
        }
        catch (Exception e)
        {
            logger.error("Cannot initialize security vendor", e);
            throw new AXSecurityException("Cannot initialize security vendor '" + vendor +
                                           "', got: " + e +
                                           " (TIBCrypt " +
                                           com.tibco.crypto.util.cryptoVersion.getVersion() + ")", e);
        }
    }

    /**
     * Returns the SecureRandom used by this vendor.
     *
     * @return the appropriate SecureRandom object for the vendor.
     */
    public abstract SecureRandom getSecureRandom();

    /**
     * This returns a JCE provider name appropriate for the
     * specified API of TIBCrypt.
     * 
     * @param apiNumber - code describing which set of provider names to return
     * @return a string naming the appropriate jce provider
     */
    public abstract java.lang.String getJCEProvider(int apiNumber);

    /**
    * Return the singleton instance, initializing it if necessary.
    *
    * @return The SecurityVendor instance, if successful.
    * @exception RuntimeException When initialization is unsuccessful.
    */
    public static SecurityVendor getInstance()
    {
        // Every call takes the class lock through init(), even after initialization.
        SecurityVendor.init();

        return singleton;
    }

    public abstract Identity allocateIdentity() throws AXSecurityException;
    public abstract Cert allocateCert() throws AXSecurityException;
    public abstract PK allocatePK() throws AXSecurityException;
    public abstract ShroudedPK allocateShroudedPK()
        throws AXSecurityException;
    public abstract TrustedCerts allocateTrustedCerts()
        throws AXSecurityException;
    public abstract X509Verifier getX509Verifier()
        throws AXSecurityException;
    public abstract CSR allocateCSR()
        throws AXSecurityException;
    public abstract EncryptedByteArray allocateEncryptedByteArray()
        throws AXSecurityException;
    public abstract EncryptedStringBuffer allocateEncryptedStringBuffer()
        throws AXSecurityException;

    /**
     * Converts in-memory DER data to PEM.
     *
     * @return PEM data
     */
    public byte[] derToPem(byte[] der,
                           String header,
                           String footer)
        throws AXSecurityException
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try
        {
            // Header and footer are optional; null omits the line and its separator.
            if (header != null)
            {
                result.write(header.getBytes());
                result.write(lineSeparator);
            }
            // The MIME encoder breaks lines at 76 characters with CRLF, whatever the platform
            // separator. For example, 100 DER bytes become 136 characters on two lines, 76 and 60,
            // with no final separator, so one is added.
            result.write(Base64.getMimeEncoder().encode(der));
            result.write(lineSeparator);
            if (footer != null)
            {
                result.write(footer.getBytes());
                result.write(lineSeparator);
            }
        }
        catch (Exception e)
        {
            throw new AXSecurityException(e);
        }
        return result.toByteArray();
    }

    public abstract Provider getProvider();
    public abstract boolean isFIPSMode();

    private static void installBcfipsProvider(boolean insertAsFirst)
        throws AXSecurityException
    {
        // An already registered BCFIPS provider is left as is, including its position in the
        // provider list.
        if (Security.getProvider("BCFIPS") == null)
        {
            String configProperty = Security.getProperty("com.tibco.security.bcfips.configuration");
            String bouncyCastleConfig = configProperty;
            if (bouncyCastleConfig == null)
            {
                // Used only when the security property is unset; the ClassNotFoundException
                // handling still looks at the raw property.
                bouncyCastleConfig = "HYBRID;";
            }
            try
            {
                logger.debug("Initializing BCFIPS configured with '" + bouncyCastleConfig + "'");
                Provider bouncyCastleFipsProvider;

                // these lines are just BouncyCastleFipsProvider provider =
                // new BouncyCastleFipsProvider(config);
                // but with no compile-time dependencies on the Bouncy Castle jar
                Class<?>[] args = new Class<?>[1];
                args[0] = String.class;
                Constructor<?> providerConstructor = Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider").getConstructor(args);

                Object[] arguments = new Object[1];
                // With the default setting this gives "C:HYBRID;ENABLE{All};".
                arguments[0] = "C:" + bouncyCastleConfig + "ENABLE{All};";
                bouncyCastleFipsProvider = (Provider) providerConstructor.newInstance(arguments);
                
                if (insertAsFirst)
                {
                    // Position 1 is the most preferred provider in the JCA provider list.
                    Security.insertProviderAt(bouncyCastleFipsProvider, 1);
                }
                else
                {
                    Security.addProvider(bouncyCastleFipsProvider);
                }
                logger.debug("BouncyCastle installed, BCFIPS version: "
                             + bouncyCastleFipsProvider.getVersion()
                             + ", TIBCO version: "
                             + com.tibco.crypto.util.cryptoVersion.getVersion());
            }
            catch (ClassNotFoundException cnfe)
            {
                // A missing jar is tolerated only when the provider was neither required first nor
                // explicitly configured.
                if (insertAsFirst || configProperty != null)
                {
                    AXSecurityException ase = new AXSecurityException("Cannot find BouncyCastle provider in classpath",
                                                                       cnfe);
                    logger.error(ase.toString(), cnfe);
                    throw ase;
                }
                logger.debug("Ignoring ClassNotFoundException");
            }
            catch (NoSuchMethodException | InstantiationException | SecurityException | IllegalArgumentException 
            		| InvocationTargetException | IllegalAccessException e)
            {
                AXSecurityException ase = new AXSecurityException("Cannot initialize BouncyCastle provider in classpath",
                                                                   e);
                logger.error(ase.toString(), e);
                throw ase;
            }
        }
    }

    /** Vendor specific property to enable loading provider to fallback on default rng for all
     *  crypto operations in FIPS mode and just log an error instead of throwing an exception
     * Default is false
     */
    public static final String IGNORE_PRNG_IN_FIPS = "com.tibco.security.IgnorePRNGinFIPS";
    public static final String ADD_ENTRUST_LAST = "com.tibco.security.EntrustLast";

    public static final int KEY_MANAGEMENT = 0;
    public static final int SYMMETRIC_ENCRYPTION = 1;
    public static final int CERTIFICATE_MANAGEMENT = 2;

}
