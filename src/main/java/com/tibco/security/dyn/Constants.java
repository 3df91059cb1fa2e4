package com.tibco.security.dyn;

/**
 * A class defining some constants used within the
 * encryptor/decryptor logic.
 */
public class Constants {
    /**
     * Prefix used for standard property name keys
     */
    public static final String PREFIX = "com.tibco.security.dyn.sp";

    public static final String PROPERTY = "com.tibco.security.dyn.sk";
    /**
     * The trailing dot means suffixes are appended directly to form full property names.
     */
    public static final String PKCS11_PFX = "com.tibco.security.dyn.pkcs11.";
}
