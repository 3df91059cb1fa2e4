/*
 * Encrypts and decrypts passwords with JCA ciphers from the provider that SecurityConfig names for
 * symmetric encryption, chosen by an integer algorithm code. The supported schemes are AES-128
 * CBC, DES ECB, triple-DES ECB and CBC, and a password-based triple-DES scheme. The provider name
 * is read at class load into a static field shared by rename and undo. rename writes the
 * password's chars as little-endian byte pairs, encrypts them and puts any random IV or salt in
 * front; undo reads that prefix with readIV and passes the input to decrypt. Raw key bytes are
 * wrapped in RawKey, and two generateKey variants create new keys.
 */
package com.tibco.security.providers;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;
import com.tibco.security.impl.certs.CryptoVendor;
import com.tibco.security.impl.certs.SecurityConfig;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class CryptoVendorImpl_ibm extends CryptoVendor {

    static final String DES_ECB_PADDING = "DES/ECB/PKCS5Padding";
    static final String DESEDE_ECB_PADDING = "DESede/ecb/PKCS5Padding";
    static final String DESEDE_CBC_PADDING = "DESede/CBC/PKCS5Padding";
    static final String AES_CBC_PADDING = "AES/CBC/PKCS5Padding";

    private static final String DES_ALGORITHM = "DES";
    private static final String DESEDE_ALGORITHM = "DESede";
    private static final String AES_ALGORITHM = "AES";

    /**
     * Used as the provider name by rename and undo; it is set in the static block below.
     */
    static String provider = null;
	static {
		SecurityConfig.getInstance();
		// A lookup failure is logged and rethrown unchecked, so the class fails to initialise and
		// later uses throw instead of running without a provider.
		try {
			provider = SecurityConfig.getInstance().getJCEProvider(SecurityConfig.SYMMETRIC_ENCRYPTION);
		} catch (Exception e) {
			logger.error(e.toString(), e);
			throw new RuntimeException(
					"cannot initialize security provider: " + e.getMessage());
		}
	}	
	
    /**
     * Presents caller-supplied bytes as a RAW-format key of a named algorithm, so Cipher.init can
     * take key bytes directly without a SecretKeyFactory. The constructor keeps the caller's array
     * itself, while getEncoded hands out a copy so callers cannot change the stored bytes.
     */
    static class RawKey implements Key {
        private static final long serialVersionUID = -2066425845710145188L;
        String keyAlgorithm;
        byte[] bytes; // to be queried via getEncoded()

        public RawKey(String keyAlgorithm, byte[] bytes) {
            this.keyAlgorithm = keyAlgorithm;
            this.bytes = bytes;
        }

        @Override
        public byte[] getEncoded() {
            return bytes.clone();
        }

        @Override
        public String getAlgorithm() {
            return keyAlgorithm;
        }

        @Override
        public String getFormat() {
            return "RAW";
        }

    }

    // keeps the first two bytes and every odd-indexed byte, zeroes the rest
    private byte[] maskBytes(byte[] b) {
        // Example: {1,2,3,4,5} becomes {1,2,0,4,0}, and an empty input gives an empty result; the
        // zeroed bytes play no part in the PBE password derived from it.
        byte[] mb = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            mb[i] = (i < 2 || (i % 2) == 1) ? b[i] : 0;
        }

        return mb;
    }

    /**
     * The output is the IV or salt followed by the ciphertext, and the ECB modes add no prefix.
     * Example: triple-DES CBC with a 4-char password encrypts 8 bytes, padded to 16, then adds an
     * 8-byte IV, giving 24 bytes. Any failure, including an unknown code, surfaces as
     * AXSecurityException.
     */
    @Override
    public byte[] rename(char[] pwd, int algorithm, byte[] keyBytes)
            throws AXSecurityException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            SecureRandom secRnd = SecurityConfig.getInstance()
                    .getSecureRandom();

            Cipher cipher;
            // ivLen and iv start empty so the ECB cases, which never set them, still reach the
            // output copy with a zero-length prefix.
            int ivLen = 0;

            //ivLen bytes preceding the cipher text is the iv
            byte[] iv = new byte[ivLen];

            switch (algorithm) {

                case Crypto.AES_128_CBC_ALGORITHM:

                    cipher = Cipher.getInstance(AES_CBC_PADDING, provider);
                    ivLen = cipher.getBlockSize();
                    iv = new byte[ivLen];
                    secRnd.nextBytes(iv);

                    cipher
                            .init(Cipher.ENCRYPT_MODE, new RawKey(
                                    AES_ALGORITHM, keyBytes), new IvParameterSpec(
                                    iv));
                    break;

                case Crypto.DES_ECB_ALGORITHM:

                    cipher = Cipher.getInstance(DES_ECB_PADDING, provider);
                    cipher.init(Cipher.ENCRYPT_MODE, new RawKey(DES_ALGORITHM,
                            keyBytes));
                    break;

                case Crypto.PBE_DES3_CBC_SHA1_ALGORITHM:

                    // The 16 random bytes serve as the PBE salt with iteration count 1, and are
                    // stored as the output prefix like an IV.
                    iv = new byte[16];
                    ivLen = iv.length;

                    cipher = Cipher.getInstance("PBEWithSHAAnd3KeyTripleDES",
                            provider);
                    secRnd.nextBytes(iv);
                    PBEParameterSpec pbep = new PBEParameterSpec(iv, 1);
                    // The key-derivation password is keyBytes after maskBytes, decoded as UTF-16;
                    // undo must repeat this exactly to derive the same key.
                    KeySpec pbeSpec = new PBEKeySpec(new String(
                            maskBytes(keyBytes), "UTF-16").toCharArray());
                    SecretKey theKey = SecretKeyFactory.getInstance(
                            "PBEWithSHAAnd3KeyTripleDES", provider)
                            .generateSecret(pbeSpec);

                    cipher.init(Cipher.ENCRYPT_MODE, theKey, pbep);
                    break;

                case Crypto.DES3_ECB_ALGORITHM:

                    cipher = Cipher.getInstance(DESEDE_ECB_PADDING, provider);
                    cipher.init(Cipher.ENCRYPT_MODE, new RawKey(DESEDE_ALGORITHM,
                            keyBytes));
                    break;

                case Crypto.DES3_CBC_ALGORITHM:

                    cipher = Cipher.getInstance(DESEDE_CBC_PADDING, provider);
                    ivLen = cipher.getBlockSize();
                    iv = new byte[ivLen];
                    secRnd.nextBytes(iv);
                    cipher.init(Cipher.ENCRYPT_MODE, new RawKey(DESEDE_ALGORITHM,
                            keyBytes),new IvParameterSpec(iv));
                    break;

                default:

                    throw new AXSecurityException("unsupported algorithm: "
                            + algorithm);
            }

            CipherOutputStream cos = new CipherOutputStream(baos, cipher);

            // Each char c is written as c & 0xff then c >> 8, so 'A' gives 0x41, 0x00; an empty
            // password still encrypts to one padding block.
            for (int i = 0; i < pwd.length; i++) {
                // each char is written as two bytes, low byte first
                cos.write((byte) (pwd[i] & 0xff));
                cos.write((byte) (pwd[i] >> 8));
            }

            // Closing flushes the final padded block into baos, so it must happen before
            // toByteArray.
            cos.close();

            byte[] ciphertxt = baos.toByteArray();

            byte[] output = new byte[ciphertxt.length + ivLen];
            if (ivLen > 0) {
                System.arraycopy(iv, 0, output, 0, ivLen);
            }
            System.arraycopy(ciphertxt, 0, output, ivLen, ciphertxt.length);
            return output;

        } catch (Exception ex) {
            throw new AXSecurityException(ex);
        }
    }

    /**
     * Each case must match rename for the same code: the same transformation, key handling and
     * prefix length. ivLen goes to decrypt together with the whole input. The IV or salt is read
     * before init because CBC and PBE need it at that point.
     */
    @Override
    public char[] undo(byte[] ciphertxt, int algorithm, byte[] keyBytes)
            throws AXSecurityException {
        try {

            Cipher cipher;
            int ivLen = 0;
            byte[] iv = null;

            switch (algorithm) {
                case Crypto.AES_128_CBC_ALGORITHM:

                    cipher = Cipher.getInstance(AES_CBC_PADDING, provider);
                    ivLen = cipher.getBlockSize();
                    iv = new byte[ivLen];
                    readIV(ciphertxt, iv);

                    cipher.init(Cipher.DECRYPT_MODE, new RawKey(AES_ALGORITHM,
                            keyBytes), new IvParameterSpec(iv));

                    break;

                case Crypto.DES_ECB_ALGORITHM:

                    cipher = Cipher.getInstance(DES_ECB_PADDING, provider);
                    cipher.init(Cipher.DECRYPT_MODE, new RawKey(DES_ALGORITHM,
                            keyBytes));
                    break;

                case Crypto.PBE_DES3_CBC_SHA1_ALGORITHM:

                    cipher = Cipher.getInstance("PBEWithSHAAnd3KeyTripleDES",
                            provider);

                    ivLen = 16;
                    iv = new byte[ivLen];
                    readIV(ciphertxt, iv);
                    PBEParameterSpec pbep = new PBEParameterSpec(iv, 1);
                    KeySpec pbeSpec = new PBEKeySpec(new String(
                            maskBytes(keyBytes), "UTF-16").toCharArray());
                    SecretKey theKey = SecretKeyFactory.getInstance(
                            "PBEWithSHAAnd3KeyTripleDES", provider)
                            .generateSecret(pbeSpec);
                    cipher.init(Cipher.DECRYPT_MODE, theKey, pbep);

                    break;

                case Crypto.DES3_ECB_ALGORITHM:

                    cipher = Cipher.getInstance(DESEDE_ECB_PADDING, provider);
                    cipher.init(Cipher.DECRYPT_MODE, new RawKey(DESEDE_ALGORITHM,
                            keyBytes));
                    break;

                case Crypto.DES3_CBC_ALGORITHM:

                    cipher = Cipher.getInstance(DESEDE_CBC_PADDING, provider);
                    ivLen = cipher.getBlockSize();
                    iv = new byte[ivLen];
                    readIV(ciphertxt, iv);
                    cipher.init(Cipher.DECRYPT_MODE, new RawKey(DESEDE_ALGORITHM,
                            keyBytes),new IvParameterSpec(iv));
                    break;

                default:

                    throw new AXSecurityException("unsupported algorithm: "
                            + algorithm);
            }

            return decrypt(ciphertxt, ivLen, cipher);

        } catch (BufferUnderflowException ex) {
            throw new AXSecurityException("Invalid key or manipulated data", ex);
        } catch (BadPaddingException bx) {
            throw new AXSecurityException("Invalid key or manipulated data", bx);
        } catch (Exception ex) {
            throw new AXSecurityException(ex);
        }

    }

    /**
     * Uses the configured provider and SecurityConfig's SecureRandom rather than a caller's. AES
     * and the password-based scheme are refused first; otherwise algNames is indexed by the code,
     * so its order must match the Crypto constants for codes 0 to 4. Key length is the provider
     * default because init receives only a random source.
     */
    public byte[] generateKey(int algorithm) throws AXSecurityException {

        final String algNames[] = { null, DES_ALGORITHM, null, DESEDE_ALGORITHM, DESEDE_ALGORITHM };

        if (algorithm == Crypto.PBE_DES3_CBC_SHA1_ALGORITHM || algorithm == Crypto.AES_128_CBC_ALGORITHM) {
            throw new AXSecurityException(
                    "generateKey not supported for algorithm " + algorithm);
        }

        if (algorithm >= 0 && algorithm <= 4) {
            String alg = algNames[algorithm];
            try {
                KeyGenerator kg = KeyGenerator.getInstance(alg,
                        SecurityConfig.getInstance().getJCEProvider(SecurityConfig.SYMMETRIC_ENCRYPTION));
                kg.init(SecurityConfig.getInstance().getSecureRandom());
                SecretKey key = kg.generateKey();
                return key.getEncoded();

            } catch (Exception e) {
                throw new AXSecurityException(e);
            }

        }

        throw new AXSecurityException("unrecognized algorithm: " + algorithm);
    }

    /**
     * Unlike the single-argument variant, takes the caller's random source and also accepts AES.
     * The provider name is looked up from SecurityConfig again on each call rather than taken from
     * the static field, and codes outside 0 to 4 end in "unrecognized algorithm".
     */
    @Override
    public byte[] generateKey(int algorithm, SecureRandom secrand)

    throws AXSecurityException {
        final String algNames[] = { AES_ALGORITHM, DES_ALGORITHM, null, DESEDE_ALGORITHM, DESEDE_ALGORITHM };

        if (algorithm == Crypto.PBE_DES3_CBC_SHA1_ALGORITHM) {
            throw new AXSecurityException(
                    "generateKey not supported for algorithm PBE_DES3_CBC_SHA1_ALGORITHM");
        }

        if (algorithm >= 0 && algorithm <= 4) {
            String alg = algNames[algorithm];
            try {
                KeyGenerator kg = KeyGenerator.getInstance(alg,
                        SecurityConfig.getInstance().getJCEProvider(SecurityConfig.SYMMETRIC_ENCRYPTION));
                kg.init(secrand);
                SecretKey key = kg.generateKey();
                return key.getEncoded();

            } catch (Exception e) {
                throw new AXSecurityException(e);
            }

        }

        throw new AXSecurityException("unrecognized algorithm: " + algorithm);
    }

}
