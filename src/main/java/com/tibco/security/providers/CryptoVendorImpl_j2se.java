/*
 * Encrypts and decrypts char passwords with a symmetric cipher chosen by an algorithm number,
 * through a JCE provider the class loads once when it is initialised. rename writes each password
 * char as two bytes, encrypts them, and puts any IV or salt in front of the ciphertext. undo
 * builds the same cipher in decrypt mode and hands it, with the prefix length, to the inherited
 * decrypt. Both methods must get the same algorithm number and key bytes. generateKey makes fresh
 * key bytes for every algorithm except the password-based one.
 */
package com.tibco.security.providers;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.impl.certs.CryptoVendor;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoVendorImpl_j2se extends CryptoVendor {

    static final String DES_ECB_TRANSFORMATION = "des/ecb/PKCS5Padding";

    static final String DESEDE_ECB_TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    static final String DESEDE_CBC_TRANSFORMATION = "DESede/CBC/PKCS5Padding";

    static final String AES_CBC_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static final String JCE_PROPERTY_STRING = "jce.providerClass";

    static final Logger logger = LoggerFactory.getLogger(CryptoVendorImpl_j2se.class);

    /**
     * Set once in the static block and shared by rename and undo; if loading fails the class
     * cannot initialise, so this is never seen as null.
     */
    static Provider jceProvider;
    static {
        // initialize the crypto settings before the provider is loaded
        SecurityConfig.getInstance();
        
        try {
            // The system property selects the provider class, and SunJCE is used when it is unset.
            String jceProviderString = System.getProperty(JCE_PROPERTY_STRING, "com.sun.crypto.provider.SunJCE");
            Class<?> c = null;
            // Tries the class loader that loaded CryptoVendor first; a null loader means the
            // bootstrap loader, so the plain Class.forName is used.
            ClassLoader cl = CryptoVendor.class.getClassLoader();
            try {
                if (cl == null) {
                    c = Class.forName(jceProviderString);
                } else {
                    c = Class.forName(jceProviderString, true, cl);
                }
            } catch(ClassNotFoundException e) {
                if (logger.isDebugEnabled()) logger.debug("Couldn't load " + jceProviderString + " with " + cl, e);
                
                // Falls back to the thread's context loader. If that loader is null, c stays null;
                // if it also fails, its ClassNotFoundException reaches the outer catch.
                ClassLoader ccl = Thread.currentThread().getContextClassLoader();
                if (ccl != null) {
                    c = Class.forName(jceProviderString, true, ccl);
                }
            }
            // Turns "no loader could be tried" into the same error path as a failed lookup.
            if (c == null) {
                throw new ClassNotFoundException("Couldn't load " + jceProviderString + " with own cl=" + cl + " or contextCL = " + Thread.currentThread().getContextClassLoader());
            }

            jceProvider = (Provider)c.newInstance();
            // Positions are 1-based, so the provider ranks second. Security.insertProviderAt
            // returns -1 and adds nothing if a provider with that name is already installed.
            Security.insertProviderAt(jceProvider, 2);
        } catch(Exception e) {
            logger.error(e.toString(), e);
            throw new RuntimeException("cannot initialize security provider: ", e);
        }
    }

    /**
     * Wraps caller key bytes as a RAW-format Key so the cipher can be initialised without a key
     * factory. The constructor keeps the caller's array itself.
     */
    static class RawKey implements Key
    {
        private static final long serialVersionUID = -3628033443822988165L;
        String keyAlgorithm;
        byte[] bytes;

        public RawKey(String algorithm, byte[] bytes)
        {
            keyAlgorithm = algorithm;
            this.bytes = bytes;
        }

        /**
         * Returns a copy, so callers cannot change the stored key bytes.
         */
        public byte[] getEncoded() { return bytes.clone(); }

        public String getAlgorithm() { return keyAlgorithm; }

        public String getFormat() { return "RAW"; }
    }

    /**
     * Output is prefix plus ciphertext. Prefix length is 16 for AES and PBE, 8 for triple DES CBC,
     * and 0 for both ECB modes. Any failure, including an unknown algorithm, comes out as
     * AXSecurityException.
     */
    @Override
    public byte[] rename(char[] password, int algorithm, byte[] key) throws AXSecurityException {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();

            SecureRandom sr = SecurityConfig.getInstance().getSecureRandom();

            int ivLen = 0;
            byte[] iv = null;
            Cipher cipher;

            switch(algorithm) {
            case Crypto.AES_128_CBC_ALGORITHM: { // AES
                cipher = Cipher.getInstance(AES_CBC_TRANSFORMATION, jceProvider.getName());
                // For AES the block size is 16, so that many random bytes are drawn for the IV.
                ivLen = cipher.getBlockSize();
                iv = new byte[ivLen]; // 16 bytes for AES
                sr.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, new RawKey("AES", key), new IvParameterSpec(iv));
            }
            break;
            case Crypto.DES_ECB_ALGORITHM: { // DES ECB
                cipher = Cipher.getInstance(DES_ECB_TRANSFORMATION, jceProvider.getName());
                cipher.init(Cipher.ENCRYPT_MODE, new RawKey("DES", key));
            }
            break;
            case Crypto.PBE_DES3_CBC_SHA1_ALGORITHM: { // PBE with SHA1 and triple DES
                // the random salt is prepended to the output like an IV
                iv = new byte[16];
                // ivLen is set by hand here, not from the block size, so the 16-byte salt is
                // copied into the output prefix like an IV.
                ivLen = 16;

                final int PBE_ITERATIONS = 1;
                cipher = Cipher.getInstance("PBEWithSHA1AndDESede", jceProvider);
                sr.nextBytes(iv);
                PBEParameterSpec parameterSpec = new PBEParameterSpec(iv, PBE_ITERATIONS);
                // The PBE password is not the key bytes themselves: even bytes from index 2 on are
                // zeroed first. The result is then decoded as UTF-16 into the chars the key spec
                // needs.
                PBEKeySpec keySpec = new PBEKeySpec(new String(maskEvenBytes(key), "UTF-16").toCharArray());
                SecretKeyFactory secKeyFactory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede", jceProvider);
                SecretKey pbeKey = secKeyFactory.generateSecret(keySpec);
                cipher.init(Cipher.ENCRYPT_MODE, pbeKey, parameterSpec);
            }
            break;
            case Crypto.DES3_ECB_ALGORITHM: { // triple DES ECB
                cipher = Cipher.getInstance(DESEDE_ECB_TRANSFORMATION, jceProvider.getName());
                cipher.init(Cipher.ENCRYPT_MODE, new RawKey("DESede", key));
            }
            break;
            case Crypto.DES3_CBC_ALGORITHM: { // triple DES CBC
                cipher = Cipher.getInstance(DESEDE_CBC_TRANSFORMATION, jceProvider.getName());
                ivLen = cipher.getBlockSize(); // 8 bytes for DES/DESede
                iv = new byte[ivLen];
                sr.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, new RawKey("DESede", key), new IvParameterSpec(iv));
            }
            break;
            default: {
                throw new AXSecurityException("unsupported algorithm: " + algorithm);
            }
            }

            // each char is written as two bytes, low byte first
            CipherOutputStream cout = new CipherOutputStream(bas, cipher);
            // Example: "Ab" is written as 0x41, 0x00, 0x62, 0x00. With triple DES these 4 bytes
            // pad to one 8-byte block.
            for (int i=0; i<password.length; i++) {
                cout.write((byte)(password[i] & 0xff));
                cout.write((byte)(password[i] >> 8));
            }
            cout.close();
            byte[] intermediate = bas.toByteArray();
            // Layout is prefix then ciphertext. For a 3-char password with AES, 6 plaintext bytes
            // pad to 16, plus a 16-byte IV gives 32 bytes.
            byte[] retVal = new byte[intermediate.length+ivLen];
            if (ivLen > 0) System.arraycopy(iv, 0, retVal, 0, ivLen);
            System.arraycopy(intermediate, 0, retVal, ivLen, intermediate.length);

            return retVal;
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Mirrors rename. The IV or salt is read from the encrypted bytes, and ivLen is passed on so
     * decrypt can skip that prefix.
     */
    @Override
    public char[] undo(byte[] encrypted, int algorithm, byte[] key) throws AXSecurityException {
        try {
            int ivLen = 0;
            Cipher cipher;

            switch(algorithm) {
            case Crypto.AES_128_CBC_ALGORITHM: { // AES
                cipher = Cipher.getInstance(AES_CBC_TRANSFORMATION, jceProvider.getName());
                ivLen = cipher.getBlockSize();
                byte[] iv = new byte[ivLen];
                readIV(encrypted, iv);
                cipher.init(Cipher.DECRYPT_MODE, new RawKey("AES", key), new IvParameterSpec(iv));
            }
            break;
            case Crypto.DES_ECB_ALGORITHM: { // DES ECB
                cipher = Cipher.getInstance(DES_ECB_TRANSFORMATION, jceProvider.getName());
                cipher.init(Cipher.DECRYPT_MODE, new RawKey("DES", key));
            }
            break;
            case Crypto.PBE_DES3_CBC_SHA1_ALGORITHM: { // PBE with SHA1 and triple DES
                final int PBE_ITERATIONS = 1;
                cipher = Cipher.getInstance("PBEWithSHA1AndDESede", jceProvider);
                // Must match the 16-byte salt length used by rename, or the salt and ciphertext
                // would be split in the wrong place.
                ivLen = 16;
                byte[] salt = new byte[ivLen];
                readIV(encrypted, salt);
                PBEParameterSpec parameterSpec = new PBEParameterSpec(salt, PBE_ITERATIONS);
                PBEKeySpec keySpec = new PBEKeySpec(new String(maskEvenBytes(key), "UTF-16").toCharArray());
                SecretKeyFactory secKeyFactory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede", jceProvider);
                cipher.init(Cipher.DECRYPT_MODE, secKeyFactory.generateSecret(keySpec), parameterSpec);
            }
            break;
            case Crypto.DES3_ECB_ALGORITHM: { // triple DES ECB
                cipher = Cipher.getInstance(DESEDE_ECB_TRANSFORMATION, jceProvider.getName());
                cipher.init(Cipher.DECRYPT_MODE, new RawKey("DESede", key));
            }
            break;
            case Crypto.DES3_CBC_ALGORITHM: { // triple DES CBC
                cipher = Cipher.getInstance(DESEDE_CBC_TRANSFORMATION, jceProvider.getName());
                ivLen = cipher.getBlockSize();
                byte[] iv = new byte[ivLen];
                readIV(encrypted, iv);
                cipher.init(Cipher.DECRYPT_MODE, new RawKey("DESede", key), new IvParameterSpec(iv));
            }
            break;
            default: {
                throw new AXSecurityException("unsupported algorithm: " + algorithm);
            }
            }

            return decrypt(encrypted, ivLen, cipher);
        } catch (BufferUnderflowException e) {
            // BufferUnderflowException and BadPaddingException get the same message, so a wrong
            // key cannot be told apart from altered input.
            throw new AXSecurityException("Invalid key or manipulated data", e);
        } catch (BadPaddingException e) {
            throw new AXSecurityException("Invalid key or manipulated data", e);
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Uses the provider SecurityConfig gives for symmetric encryption, not jceProvider. The key
     * size is the generator's default for the algorithm.
     */
    public byte[] generateKey(int algNum, SecureRandom srand) throws AXSecurityException {
        if (algNum == Crypto.PBE_DES3_CBC_SHA1_ALGORITHM) {
            throw new AXSecurityException("generateKey not supported for algorithm PBE_DES3_CBC_SHA1_ALGORITHM");
        }
        // The algorithm number is used as an index into these names. The password-based number is
        // refused above, before the range check.
        String[] algNames = {"AES","DES",null,"DESede","DESede"};

        // Only 0 to 4 are accepted, which keeps the array index in bounds.
        if (algNum < 0 || algNum > 4) throw new AXSecurityException("unrecognized algorithm: "+algNum);
        String algName = algNames[algNum];

        try {
            KeyGenerator generator = KeyGenerator.getInstance(algName, SecurityConfig.getInstance().getJCEProvider(SecurityConfig.SYMMETRIC_ENCRYPTION));
            // Initialising with only a SecureRandom leaves the key length to the provider's
            // default.
            generator.init(srand);
            SecretKey key = generator.generateKey();
            return key.getEncoded();
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Returns a new array the same length as the input; the input is left as it is.
     */
    private byte[] maskEvenBytes(byte[] originalArray) {
        byte[] maskedArray = new byte[originalArray.length];
        for(int i = 0; i < originalArray.length; ++i){
            // Indices 0 and 1 and every odd index are kept, so {a,b,c,d,e} becomes {a,b,0,d,0}.
            // Each later UTF-16 pair then has a zero byte in its even position.
            if((i<2) || (i%2==1)) {
                //copy all utf-16 header information and all odd bytes
                maskedArray[i] = originalArray[i];
            }else{
                maskedArray[i] = (byte)0;
            }
        }
        return maskedArray;
    }
}
