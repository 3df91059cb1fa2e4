package com.tibco.security.impl.certs;

import com.tibco.security.AXSecurityException;
import com.tibco.security.TIBCOSecurity;

import java.lang.reflect.InvocationTargetException;
import java.security.SecureRandom;

/**
 * Abstract vendor singleton. The concrete class is loaded by name as
 * com.tibco.security.providers.SecurityVendor_ followed by the vendor name.
 */
public abstract class SecurityConfig
{
  /**
   * Volatile, so readers see a fully constructed vendor once it has been assigned.
   */
  protected static volatile SecurityConfig singleton = null;

  protected static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(
    "com.tibco.security.impl.np." + "SecurityVendor");

  protected static final byte[] LINE_SEPARATOR;

  public static final String IGNORE_PRNG_IN_FIPS = "com.tibco.security.IgnorePRNGinFIPS";

  public static final String ADD_ENTRUST_LAST = "com.tibco.security.EntrustLast";

  public static final int KEY_MANAGEMENT          = 0;
  public static final int SYMMETRIC_ENCRYPTION    = 1;
  public static final int CERTIFICATE_MANAGEMENT  = 2;

  static
  {
    byte[] lb;
    // Platform line separator used by derToPem. If the property cannot be read, a single newline
    // is used.
    try { lb = System.getProperty("line.separator").getBytes(); }
    catch (Exception ex)
    {
      logger.error("line.separator", ex);
      lb = new byte[] {(byte)'\n'};
    }
    LINE_SEPARATOR = lb;
  }

  /**
   * @return true if the security vendor is initialized.
   */
  public synchronized static boolean isInitialized()
  {
    return singleton != null;
  }

  /**
   * The standard way to initialize the singleton - uses
   * properties passed from TIBCOSecurity in order to set up the
   * vendor.
   *
   * @throws RuntimeException if we aren't able to initialize things.
   */
  public synchronized static void init()
  {
    // already initialized; do nothing
    if (singleton != null) return;

    try
    {
      // Checked failures are turned into RuntimeException, so getInstance() needs no throws
      // clause.
      init(TIBCOSecurity.getVendor(), TIBCOSecurity.getExternalSecureRandom(), TIBCOSecurity.getFIPSMode());
    }
    catch (Exception ex)
    {
      logger.error("While initializing security vendor", ex);
      throw new RuntimeException("While initializing security vendor " + ex, ex);
    }
  }

  /**
   * Fairly normal way of initializing the singleton.
   *
   * @param vendorName The vendor implementation to load.
   * @param rand An external SecureRandom object to use in place of the
   *        one provided by the vendor.  Can be null.
   * @exception AXSecurityException thrown if we can't initialize
   *            properly.
   */
  public static void init(String vendorName, SecureRandom rand)
    throws AXSecurityException
  {
    init(vendorName, rand, false);
  }

  public synchronized static void init(String vendorName, SecureRandom rand, boolean fipsModeRequested)
    throws AXSecurityException
  {
    if (vendorName == null)
      throw new AXSecurityException("null vendor specified in init()");

    // The vendor class must extend SecurityConfig and have a (SecureRandom, boolean) constructor.
    // singleton is assigned only if that constructor succeeds.
    try
    {
      boolean fipsMode = fipsModeRequested;

      // FIPS mode may also be requested through a system property
      if (!fipsMode)
{
        // The system property com.tibco.security.FIPS can switch FIPS mode on but never off.
        fipsMode = Boolean.getBoolean("com.tibco.security.FIPS");
}

      // an external PRNG is not allowed in FIPS mode unless explicitly ignored
      if (fipsMode && rand != null)
      {
        // In FIPS mode an external PRNG is rejected, unless IGNORE_PRNG_IN_FIPS is set. In that
        // case it is dropped and the vendor supplies its own.
        if (!Boolean.getBoolean(IGNORE_PRNG_IN_FIPS))
          throw new AXSecurityException("Can't specify both FIPS mode and external PRNG");
        else
        {
          logger.error("Ignoring external PRNG in FIPS mode");
          rand = null;
        }
      }

      // BCFIPS provider setup
      final boolean dontInstallBcfipsProvider =
        Boolean.getBoolean("com.tibco.security.dontInstallBcfipsProvider");

      // BCFIPS goes first in provider order when FIPS is active or BCFIPS is the vendor. Otherwise
      // it is appended, so providers already installed keep their priority.
      if (!dontInstallBcfipsProvider)
{
        // Make BCFIPS first provider if it is FIPS vendor or FIPS mode is
        // requested.
        // Otherwise - append last
        installBcfipsProvider(fipsMode || "BCFIPS".equalsIgnoreCase(vendorName));
}
      else
      {
        logger.debug("BCFIPS security provider will not be installed because com.tibco.security.dontInstallBcfipsProvider is set to TRUE");
      }
      // end BCFIPS setup

      singleton =
        Class.forName("com.tibco.security.providers.SecurityVendor_" + vendorName).
        asSubclass(SecurityConfig.class).getConstructor(SecureRandom.class, Boolean.TYPE).
        newInstance(rand, fipsMode ? Boolean.TRUE : Boolean.FALSE);
    }
    catch (InvocationTargetException ex)
    {
      // Reports the constructor's own exception rather than the reflective wrapper.
      logger.error("Cannot initialize security vendor", ex);
      throw new AXSecurityException("Cannot initialize security vendor '" +
                                    vendorName + "', got: " +
                                    ex.getTargetException() + " (TIBCrypt " +
                                    com.tibco.crypto.util.cryptoVersion.getVersion() + ")",
                                    ex);
    }
    catch (Exception ex)
    {
      logger.error("Cannot initialize security vendor", ex);
      throw new AXSecurityException("Cannot initialize security vendor '" +
                                    vendorName + "', got: " +
                                    ex + " (TIBCrypt " +
                                    com.tibco.crypto.util.cryptoVersion.getVersion() + ")",
                                    ex);
    }
  }

  public abstract SecureRandom getSecureRandom();
  public abstract String getJCEProvider(int apiNumber);

  /**
   * Method to return the object.
   *
   * @return the SecurityVendor object
   */
  public static SecurityConfig getInstance()
  {
    init();

    return singleton;
  }

  public abstract com.tibco.security.Identity allocateIdentity()
    throws com.tibco.security.AXSecurityException;
  public abstract com.tibco.security.Cert allocateCert()
    throws com.tibco.security.AXSecurityException;
  public abstract com.tibco.security.PK allocatePK()
    throws com.tibco.security.AXSecurityException;
  public abstract com.tibco.security.ShroudedPK allocateShroudedPK()
    throws com.tibco.security.AXSecurityException;
  public abstract com.tibco.security.TrustedCerts allocateTrustedCerts()
    throws com.tibco.security.AXSecurityException;
  public abstract com.tibco.security.X509Verifier getX509Verifier()
    throws com.tibco.security.AXSecurityException;
  public abstract com.tibco.security.CSR allocateCSR()
    throws com.tibco.security.AXSecurityException;
  public abstract com.tibco.security.EncryptedByteArray allocateEncryptedByteArray()
    throws com.tibco.security.AXSecurityException;
  public abstract com.tibco.security.EncryptedStringBuffer allocateEncryptedStringBuffer()
    throws com.tibco.security.AXSecurityException;

  /**
   * Header and trailer are optional. Each is followed by LINE_SEPARATOR, and so is the Base64
   * block.
   */
  public byte[] derToPem(byte[] der, String header, String trailer)
    throws AXSecurityException
  {
    final java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    try
    {
      if (header != null)
      {
        baos.write(header.getBytes()); baos.write(LINE_SEPARATOR);
      }

      // The MIME encoder breaks lines at 76 characters with CRLF, whatever LINE_SEPARATOR is.
      baos.write(java.util.Base64.getMimeEncoder().encode(der));
      baos.write(LINE_SEPARATOR);

      if (trailer != null)
      {
        baos.write(trailer.getBytes()); baos.write(LINE_SEPARATOR);
      }
    }
    catch (Exception ax) { throw new AXSecurityException(ax); }
    return baos.toByteArray();
  }


  /**
   * @return the java.security.Provider implementation provided
   *         by the vendor.
   */
  public abstract java.security.Provider getProvider();

  /**
   * @return true if the current security vendor runs in FIPS mode,
   *         false otherwise.
   */
  public abstract boolean isFIPSMode();

  private static void installBcfipsProvider(boolean addAsFirst) throws AXSecurityException
  {
    // Skipped when a provider named BCFIPS is already registered, so repeated init calls do not
    // add it twice.
    if (java.security.Security.getProvider("BCFIPS") == null)
    {
      // With no security property set, "HYBRID;" is used, which gives the constructor argument
      // "C:HYBRID;ENABLE{All};".
      final String bcConfig = java.security.Security.getProperty("com.tibco.security.bcfips.configuration");
      // Enabling Hybrid mode by default if bcConfig is not configured
      final String bcProviderConfig = (bcConfig != null) ? bcConfig : "HYBRID;";

      try
      {
        logger.debug("Initializing BCFIPS configured with '" + bcProviderConfig + "'");
        final java.security.Provider bcfipsProv = (java.security.Provider)Class.
          forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider").
          getConstructor(String.class).
          newInstance("C:" + bcProviderConfig + "ENABLE{All};");
        if (addAsFirst)
        {
          // Position 1 is the highest priority in the JCA provider list.
          java.security.Security.insertProviderAt(bcfipsProv, 1);
        }
        else
        {
          java.security.Security.addProvider(bcfipsProv);
        }
        logger.debug("BouncyCastle installed, BCFIPS version: " + bcfipsProv.getVersion() +
          ", TIBCO version: " + com.tibco.crypto.util.cryptoVersion.getVersion());
      }
      catch (ClassNotFoundException ex)
      {
        // A missing BouncyCastle class is tolerated only when BCFIPS would be appended and no
        // configuration was set explicitly.
        if (addAsFirst || bcConfig != null)
        {
          AXSecurityException axSecEx = new AXSecurityException("Cannot find BouncyCastle provider in classpath", ex);
          logger.error( axSecEx.toString(), ex );
          throw axSecEx;
        }
        logger.debug("Ignoring ClassNotFoundException");
      }
      catch (NoSuchMethodException | InstantiationException | SecurityException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ex)
      {
        AXSecurityException axSecEx = new AXSecurityException("Cannot initialize BouncyCastle provider in classpath", ex);
        logger.error( axSecEx.toString(), ex );
        throw axSecEx;
      }
    }
  }
}
