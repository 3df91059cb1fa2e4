package com.tibco.security;

import com.tibco.crypto.util.cryptoVersion;
import com.tibco.security.impl.certs.SecurityConfig;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Provide methods to manage cryptographic functions. The vendor string selects
 * which toolkit provider backs the library.
 * </p>
 *
 * <p>
 * When the class is loaded the vendor is taken from the system property
 * TIBCO_SECURITY_VENDOR. If that is not set, <code>entrust61</code> is used when
 * the Entrust toolkit can be loaded, otherwise <code>ibm</code> on IBM JVMs and
 * <code>j2se</code> elsewhere. The first call to one of the init methods sets the
 * vendor explicitly; later calls are ignored.
 * </p>
 */
public final class TIBCOSecurity {

    /** the vendor string for the J2SE Crypto Provider. */
    public static final String J2SE_PROVIDER = "j2se";

    /** the vendor string resolved to either the IBM or the J2SE provider at init time */
    public static final String J2SE_DEFAULT = "j2se-default";

    /** the vendor string for the IBM Java J2SE Crypto Provider. */
    public static final String IBM_PROVIDER = "ibm";

    /** the vendor string for the Entrust 6.1 Crypto Provider. */
    public static final String ENTRUST61_PROVIDER = "entrust61";

    /**
     * Null until injected. init only ever replaces it with a non-null value, so passing null to
     * init keeps whatever was injected before.
     */
    static SecureRandom externalSecureRandom = null;

    private static final String ENTRUST61_VENDOR = "entrust61";

    private static String vendor;
    /**
     * True means init has not run yet. The first init call stores vendor and FIPS mode and sets
     * this false. After that, init never changes the vendor, FIPS mode or random again.
     */
    private static boolean uninitialized = true;
    private static boolean fipsMode = false;

    private static final Logger LOG = LoggerFactory.getLogger(TIBCOSecurity.class);

    static{
        // check system property
        String vendorName=System.getProperty("TIBCO_SECURITY_VENDOR");
        // An empty property counts as unset. Detection order is the Entrust toolkit, then an IBM
        // java.vendor, then j2se.
        if(vendorName==null || vendorName.length()==0){
            try {
                    // Loading with initialize=true runs that class's static initializer through
                    // the context class loader. Only ClassNotFoundException falls back below; any
                    // other error raised here escapes and fails loading of this class.
                    Class<?> vendorClass = Class.forName("com.entrust.toolkit.security.provider.Initializer", true, Thread.currentThread().getContextClassLoader());
                    vendorName=ENTRUST61_PROVIDER;
                    LOG.debug("no system property set, defaulting to " + vendorName + " since got " + vendorClass);

            }
            catch (ClassNotFoundException e) {
                // This local shadows the static field, which is written only at the end of the
                // block. Matching ignores case, so "IBM Corporation" selects ibm.
                String vendor = System.getProperty("java.vendor");
                if(vendor != null && vendor.toLowerCase().contains("ibm")) {
                    vendorName = IBM_PROVIDER;
                }
                else {
                    vendorName=J2SE_PROVIDER;
                }
                if(LOG.isDebugEnabled()){
                    LOG.debug("no system property set, defaulting to " + vendorName + " since other lib couldn't be loaded" +
                            " by Thread.currentThread().getContextClassLoader()=" + Thread.currentThread().getContextClassLoader());
                }
            }
        }
        else{
            LOG.debug("system property set to " + vendorName);
        }
        // Every branch sets vendorName, so vendor is never null after class loading. Only init(null) can
        // make it null.
        vendor=vendorName;
    }

    /**
     * Provides a way of injecting a custom SecureRandom implementation.
     * <p>
     * Use this method before calling init(...)
     * </p>
     * @param externalSecureRandom
     */
    public static void setExternalSecureRandom(SecureRandom externalSecureRandom) {
        // Not synchronized and not checked against FIPS mode. The FIPS check applies only to a
        // random passed through init.
        TIBCOSecurity.externalSecureRandom = externalSecureRandom;
    }

    /**
     * Gets the custom/injected external SecureRandom.
     * @see #setExternalSecureRandom(SecureRandom)
     * @return The external SecureRandom
     */
    public static SecureRandom getExternalSecureRandom(){
        return externalSecureRandom;
    }

    /**
     * Check whether this library is initialized in FIPS mode or not.
     *
     * @return true if we are in FIPS mode.
     */
    public static boolean getFIPSMode(){
        return fipsMode;
    }

    /**
     * Checks whether initialized.
     *
     * @return true if initialized.
     * @deprecated Use getVendor() instead.
     */
    @Deprecated
    public synchronized static boolean isInitialized(){
        // Always true after class loading unless init was given null, since the static block
        // always sets a vendor.
        LOG.debug("isInitialized()=" + (vendor!=null));
        if(vendor!=null){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Gets the vendor string.
     *
     * @see #init(String, boolean, boolean, boolean)
     * @return the vendor string (may return null).
     */
    public synchronized static String getVendor(){
        LOG.debug("getVendor()=" + vendor);
        return vendor;
    }

    /**
     * Initialize the factory with a system,crypto, and vendor defaults.
     *
     * <p>
     * Note: is you initialize this library in FIPS mode you cannot reset it when in Non
     * FIPS mode. Attempting to do so will raise an exception.
     * </p>
     *
     * @param vendor the vendor string for specifying which toolkit to use
     * @throws AXSecurityException from somewhere deep
     */
    public static void init(String vendor) throws AXSecurityException{
        // Re-passes the stored random, so an injected one survives. It is not rejected here
        // because FIPS is off.
        init(vendor,false,getExternalSecureRandom());
    }

    /**
     * Initialize the factory with a system,crypto, and vendor defaults.
     *
     * <p>
     * Note: is you initialize this library in FIPS mode you cannot reset it when in Non
     * FIPS mode. Attempting to do so will raise an exception.
     * </p>
     *
     * @param vendor the vendor string for specifying which toolkit to use
     * @param random the secure random number generator to inject (if any)
     * @throws AXSecurityException from somewhere deep
     */
    public static void init(String vendor, SecureRandom random) throws AXSecurityException{
        init(vendor,false,random);
    }


    /**
     * Initialize the factory with a system,crypto, and vendor defaults.
     *
     * @param vendor the vendor string for specifying which toolkit to use
     * @deprecated use init(vendor, useFIPS, secureRandom)
     * @param fipsMode ignored; FIPS mode is not enabled by this method
     * @param doMscapi ignored
     * @param doJss ignored
     * @throws AXSecurityException from somewhere deep
     */
    @Deprecated
    public static void init(String vendor,boolean fipsMode, boolean doMscapi,boolean doJss) throws AXSecurityException{
        // The fipsMode, doMscapi and doJss flags are dropped. A null random leaves a previously
        // injected one in place.
        init(vendor,false,null);
    }

    /**
     * Initialize the factory with a system,crypto, and vendor defaults.
     *
     * @deprecated or use init(vendor, useFIPS, secureRandom)
     * @param vendor the vendor string for specifying which toolkit to use
     * @param fipsMode ignored; FIPS mode is not enabled by this method
     * @param doMscapi ignored
     * @param doJss ignored
     * @param secureRandom the secure random number generator to inject (if any)
     * @throws AXSecurityException from somewhere deep
     */
    @Deprecated
    public static void init(String vendor,boolean fipsMode, boolean doMscapi,boolean doJss,SecureRandom secureRandom) throws AXSecurityException{
        init(vendor,false,secureRandom);
    }


    /**
     * Initialize the factory with a system,crypto, and vendor defaults.
     *
     * <p>
     * Note: is you initialize this library in FIPS mode you cannot reset it when in Non
     * FIPS mode. Attempting to do so will raise an exception.
     * </p>
     *
     * @param vendor the vendor string for specifying which toolkit to use
     * @param fipsMode true to initialize in FIPS mode
     * @param secureRandom the secure random number generator to inject (if any)
     * @throws AXSecurityException from somewhere deep
     */
    public static synchronized void init(String vendor,boolean fipsMode,SecureRandom secureRandom) throws AXSecurityException{
        if (uninitialized) {

            if (secureRandom != null) {
                // Boolean.getBoolean is true only when the property equals "true", ignoring case.
                // The throw comes before any state change, so a later init can still succeed.
                if (fipsMode && !Boolean.getBoolean("com.tibco.security.IgnorePRNGinFIPS")) {
                    throw new IllegalArgumentException("Can't set external secure random in FIPS mode");
                }
                setExternalSecureRandom(secureRandom);
            }

            try {
                if(LOG.isTraceEnabled()){
                    // The exception is never thrown; it only records the caller's stack in the
                    // trace output.
                    LOG.trace("Explicitly set vendor to " + vendor, new Exception("FOR TRACING ONLY -- NOT AN ERROR"));
                }
                else if(LOG.isDebugEnabled()){
                    LOG.debug("Explicitly set vendor to " + vendor);
                }
            }
            catch(Throwable ex){
                if(LOG.isDebugEnabled()){
                    LOG.debug("Explicitly set vendor to " + vendor);
                }
            }

            // Vendor strings other than j2se-default are stored exactly as given, including case
            // and null.
            TIBCOSecurity.vendor = vendor;

            if (J2SE_DEFAULT.equalsIgnoreCase(vendor)) {
                // Decided from the providers installed at the moment of this call, not at class
                // loading.
                if (isIbmProviderOnly()) {
                    TIBCOSecurity.vendor = IBM_PROVIDER;
                } else {
                    TIBCOSecurity.vendor = J2SE_PROVIDER;
                }
            }

            TIBCOSecurity.fipsMode = fipsMode;
            // From here on only the branch below runs. A FIPS request after a non-FIPS init
            // throws. Any other repeat call is silently ignored, including one with a different
            // vendor or random.
            uninitialized = false;
        }
        else if (fipsMode && !TIBCOSecurity.fipsMode){
            throw new AXSecurityException("Already initialized in non FIPS mode.");
        }
        //else ignore subsequent attempts to re-initialize
    }

    /**
     * Gets a SecureRandom object from the current crypto factory.
     *
     * @return a SecureRandom
     */
    public static SecureRandom getSecureRandom(){
        return SecurityConfig.getInstance().getSecureRandom();
    }

    /*
     * Parse the version.
     */
    private static int parseVersion(int pos) {
        // Splits the version on literal dots and parses one part, e.g. "8.3.1" at position 1 gives
        // 3. A missing part throws ArrayIndexOutOfBoundsException. A non-numeric part such as
        // "1-beta" throws NumberFormatException.
        return Integer.parseInt(com.tibco.crypto.util.cryptoVersion.getVersion().split("\\.")[pos]);
    }

    /**
     * Gets the major version.
     *
     * @return the major version
     */
    public static int getMajorVersion() {
        return parseVersion(0);
    }

    /**
     * Gets the minor version.
     *
     * @return the minor version
     */
    public static int getMinorVersion() {
        return parseVersion(1);
    }

    /**
     * Gets the patch level.
     *
     * @return the patch level
     */
    public static int getPatchLevel() {
        return parseVersion(2);
    }

    /**
     * Gets the version string which can be used as a descriptor for providers etc.
     *
     * @return the version String.
     */
    public static final String getVersionString() {
        return com.tibco.crypto.util.cryptoVersion.getVersion();
    }

    /**
     * Main method for printing version.
     *
     * @param args args
     */
    public static void main(String args[]) {
        System.out.println(TIBCOSecurity.getVersionString());
    }


    /**
     * Returns true if any installed security provider's name starts with "IBM".
     *
     * @return true indicates an IBM provider is installed
     */
    public static boolean isIbmProviderOnly() {
        Provider[] providers = Security.getProviders();
        if(providers != null && providers.length != 0) {
            for(int i=0;i<providers.length;++i) {
                String providerName = providers[i].getName();
                // True as soon as any one provider name starts with IBM in any case. Other
                // providers installed alongside do not change the result.
                if(providerName != null && providerName.toUpperCase().startsWith("IBM")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Initialize the crypto implementation and take the FIPS mode from it.
     * @throws AXSecurityException a general exception
     */
    public static void initProvider() throws AXSecurityException {
        // Overwrites any mode set by init with the crypto factory's own answer.
        fipsMode = SecurityConfig.getInstance().isFIPSMode();
    }

    /**
     * Initialize the crypto implementation and take the FIPS mode from it.
     *
     * @param fips the FIPS flag to set before the crypto implementation is queried
     * @throws AXSecurityException a general exception
     */
    public static void initProvider(boolean fips) throws AXSecurityException {
        // Whatever is passed, fipsMode ends up holding the factory's answer. The argument is
        // visible only between these two assignments.
        fipsMode = fips;
        fipsMode = SecurityConfig.getInstance().isFIPSMode();
    }

    /**
     * Initialize the library with the given vendor in non FIPS mode and
     * load the crypto implementation.
     *
     * @param security_provider the core security provider
     * @throws AXSecurityException a general exception
     */
    public static void initProvider(String security_provider) throws AXSecurityException {
        initProvider(security_provider,false);
    }

    /**
     * Initialize the library with the given vendor and load the crypto implementation.
     *
     * @param security_provider the core security provider
     * @param useFips true to initialize in FIPS mode
     * @throws AXSecurityException a general exception
     */
    public static void initProvider(String security_provider,boolean useFips) throws AXSecurityException {
        // Runs init first so vendor and FIPS mode are fixed before the crypto implementation is
        // loaded. If init already ran, this vendor is ignored.
        init(security_provider,useFips,null);

        // Called only to load the crypto implementation; the returned instance is not kept.
        SecurityConfig.getInstance();

    }

}
