package com.tibco.security;

import com.tibco.security.impl.certs.Base64;
import com.tibco.security.impl.certs.CryptoVendor;

import java.security.SecureRandom;

/**
 * A class that offers crypto utilities that facilitate password
 * generation.
 */
public final class Crypto {
    /**
     * Password encryption algorithm - AES
     */
    public static final int AES_128_CBC_ALGORITHM        = 0;
    /**
     * Password encryption algorithm - DES
     */
    public static final int DES_ECB_ALGORITHM            = 1;
    /**
     * Password encryption algorithm -  PBE DES3
     */
    public static final int PBE_DES3_CBC_SHA1_ALGORITHM  = 2;
    /**
     * Password encryption algorithm - triple DES with ECB
     */
    public static final int DES3_ECB_ALGORITHM           = 3;
    /**
     * Password encryption algorithm - triple DES with CBC
     */
    public static final int DES3_CBC_ALGORITHM           = 4;

    /**
     * Renames the given clear-text password using the provided algorithm
     * and initialization vector.
     * 
     * @param  password the password to be encrypted in clear text format
     * @param  algorithm the algorithm to be used to obfuscate the password
     * @param  iv initialization vector
     * @return the base64-encoded resulting encrypted string
     * @exception AXSecurityException
     * 
     * @see com.tibco.security.AXSecurityException
     */
    public static String rename(char[] password, int algorithm, byte[] iv)
        throws AXSecurityException
    {
        // The algorithm argument should be one of the constants above, and undo must be given the
        // same algorithm and iv to recover the text.
        return Base64.encode(CryptoVendor.getInstance().rename(password, algorithm, iv));
    }

    /**
     * Decrypts the given base64-encoded encrypted password using the provided algorithm
     * and initialization vector.
     * 
     * @param  password the password to decrypt in base64 format
     * @param  algorithm the algorithm used to obfuscate the password
     * @param  iv initialization vector
     * @return the clear-text password
     * @exception AXSecurityException
     * 
     * @see com.tibco.security.AXSecurityException
     */
    public static char[] undo(String password, int algorithm, byte[] iv)
        throws AXSecurityException
    {
        // The string is base64-decoded before it is handed on, so it must be the exact output of
        // rename.
        return CryptoVendor.getInstance().undo(Base64.decode(password), algorithm, iv);
    }
    
    /**
     * Generates a key for the given algorithm using the TIBCOSecurity
     * secure random.
     * 
     * @param  algorithm the algorithm, one of the constants above
     * @return byte array containing the key generated
     * @exception AXSecurityException
     */
    public static byte[] generateKey(int algorithm) throws AXSecurityException
    {
      // Uses the shared secure random from TIBCOSecurity; pass one in with the overload to control
      // the randomness source.
      return generateKey(algorithm, TIBCOSecurity.getSecureRandom());
    }

     /**
     * Same as above, but uses the secure random passed in
     * 
     * @param  algorithm the algorithm, one of the constants above
     * @param  random a SecureRandom used for key generation
     * @return byte array containing the key generated
     * @exception AXSecurityException
     */
    public static byte[] generateKey(int algorithm, SecureRandom random) throws AXSecurityException
    {
      // The algorithm goes to CryptoVendor as is; the caller must pick one the vendor makes keys
      // for.
      return CryptoVendor.getInstance().generateKey(algorithm, random);
    }

    /**
      * convert bytes to base64 string
      */
    public static String base64encode(byte [] bytes){
        return Base64.encode(bytes);
    }

    /**
      * convert base64 string to bytes
      */
    public static byte[] base64decode(String b64_string) throws IllegalArgumentException{
        // Malformed base64 is expected to throw IllegalArgumentException, as declared.
        return Base64.decode(b64_string);
    }

}
