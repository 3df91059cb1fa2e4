/*
 * Encrypts and decrypts passwords with symmetric ciphers from the IAIK provider, chosen by an
 * integer algorithm code: AES-128 CBC (as Rijndael), DES ECB, triple-DES ECB and CBC, and a
 * password-based triple-DES scheme. rename turns the password's chars into little-endian byte
 * pairs, encrypts them and puts any random IV or salt in front. undo reads that prefix back
 * through readIV and hands the input and prefix length to decrypt. generateKey makes raw key bytes
 * for the non-password algorithms. For each algorithm the two methods must agree on the prefix
 * length, or decryption fails.
 */
package com.tibco.security.providers;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;
import com.tibco.security.impl.certs.CryptoVendor;
import com.tibco.security.impl.certs.SecurityConfig;

import iaik.security.cipher.PBEKeyBMP;
import iaik.security.cipher.SecretKey;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public class CryptoVendorImpl_entrust61 extends CryptoVendor {

    private static final String RIJNDAEL_CBC_PADDING = 
        "Rijndael/CBC/PKCS5Padding";
    private static final String RIJNDAEL_ALGORITHM = "Rijndael";
    private static final String PROVIDER_NAME = "IAIK";

    private static final String PBE_DES3_CBC_SHA1_ALGORITHM = 
        "PbeWithSHAAnd3_KeyTripleDES_CBC";
    
    private static final String DES_ECB_PADDING = "DES/ECB/PKCS5Padding";
    private static final String DES_ALGORITHM = "DES";
    
    private static final String DESEDE_ECB_PADDING = "DESede/ECB/PKCS5Padding";
    private static final String DESEDE_CBC_PADDING = "DESede/CBC/PKCS5Padding";
    private static final String DESEDE_ALGORITHM = "DESede";

    /**
     * The output is the IV or salt followed by the ciphertext; for the ECB modes ivLen stays 0 and
     * the bare ciphertext is returned. Example: AES with password "ab" encrypts 4 plaintext bytes,
     * padded to one 16-byte block, so the result is 16 + 16 = 32 bytes. Any failure, including an
     * unknown code, surfaces as AXSecurityException.
     */
    @Override
    public byte[] rename(char[] pwd, int algorithm, byte[] keyBytes) 
    throws AXSecurityException {
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            SecureRandom secRnd = 
                SecurityConfig.getInstance().getSecureRandom();

            Cipher cipher;
            int ivLen = 0;
            byte[] iv = null;

            switch (algorithm) {
                case Crypto.AES_128_CBC_ALGORITHM:

                    cipher = Cipher.getInstance(RIJNDAEL_CBC_PADDING, PROVIDER_NAME);
                    // The IV length follows the cipher's block size, so undo must derive the same
                    // length the same way to find where the ciphertext starts.
                    ivLen = cipher.getBlockSize();
                    iv = new byte[ivLen];
                    secRnd.nextBytes(iv);
                    cipher.init(Cipher.ENCRYPT_MODE, 
                                new SecretKey(keyBytes, 0, keyBytes.length, RIJNDAEL_ALGORITHM),
                                new IvParameterSpec(iv));

                    break;

                case Crypto.DES_ECB_ALGORITHM:

                    cipher = Cipher.getInstance(DES_ECB_PADDING, PROVIDER_NAME);
                    cipher.init(Cipher.ENCRYPT_MODE, 
                                new SecretKey(keyBytes, 0, keyBytes.length, DES_ALGORITHM));
                    break;

                case Crypto.PBE_DES3_CBC_SHA1_ALGORITHM:

                    // For the password-based scheme the 16 random bytes act as a PBE salt with an
                    // iteration count of 1, and are stored in the output prefix exactly like an
                    // IV.
                    ivLen = 16;
                    iv = new byte[ivLen];
                    secRnd.nextBytes(iv);
                    PBEParameterSpec pbep = new PBEParameterSpec(iv, 1);
                    // The PBE password chars come from keyBytes through b2c, so undo needs the
                    // same keyBytes to rebuild the same key.
                    PBEKeyBMP pbeKey = new PBEKeyBMP(b2c(keyBytes));

                    cipher = Cipher.getInstance(PBE_DES3_CBC_SHA1_ALGORITHM, PROVIDER_NAME);
                    cipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbep);

                    break;

                case Crypto.DES3_ECB_ALGORITHM:

                    cipher = Cipher.getInstance(DESEDE_ECB_PADDING, PROVIDER_NAME);
                    cipher.init(Cipher.ENCRYPT_MODE, 
                                new SecretKey(keyBytes, 0, keyBytes.length, DESEDE_ALGORITHM));
                    break;

                case Crypto.DES3_CBC_ALGORITHM:

                    cipher = Cipher.getInstance(DESEDE_CBC_PADDING, PROVIDER_NAME);
                    ivLen = cipher.getBlockSize();
                    iv = new byte[ivLen];
                    secRnd.nextBytes(iv);
                    cipher.init(Cipher.ENCRYPT_MODE, 
                                new SecretKey(keyBytes, 0, keyBytes.length, DESEDE_ALGORITHM),
                                new IvParameterSpec(iv));

                    break;

                default:

                    throw new AXSecurityException("Unsupported algorithm: " + algorithm);
            }


            // The stream must be closed before baos is read, because closing flushes the final
            // padded block.
            CipherOutputStream cos = new CipherOutputStream(baos, cipher);
            // A char c becomes c & 0xff then c >> 8, so 'A' (0x0041) gives 0x41, 0x00; an empty
            // password still encrypts to one full padding block.
            for (int i = 0; i < pwd.length; i++) {
                // each char is written as two bytes, low byte first
                cos.write((byte) (pwd[i] & 0xff));
                cos.write((byte) (pwd[i] >> 8));
            }
            cos.close();

            byte[] ciphertxt = baos.toByteArray();
            if (ivLen == 0) {
                return ciphertxt;
            }

            // The IV goes in front so undo can recover it; for example, an 8-byte triple-DES IV
            // before 16 ciphertext bytes gives 24 bytes.
            byte[] output = new byte[ciphertxt.length + ivLen];
            System.arraycopy(iv, 0, output, 0, ivLen);
            System.arraycopy(ciphertxt, 0, output, ivLen, ciphertxt.length);
            return output;

        } catch (Exception ex) {
            throw new AXSecurityException(ex);
        }
    }

    /**
     * Mirrors rename case by case: the same algorithm code and keyBytes must be used, and ivLen
     * must equal the prefix length rename wrote, since it is passed to decrypt with the whole
     * input.
     */
    @Override
    public char[] undo(byte[] ciphertxt, int algorithm, byte[] keyBytes) 
    throws AXSecurityException {
        try {

            Cipher cipher;
            int ivLen = 0;

            switch (algorithm) {
                case Crypto.AES_128_CBC_ALGORITHM:

                    cipher = Cipher.getInstance(RIJNDAEL_CBC_PADDING, PROVIDER_NAME);
                    ivLen = cipher.getBlockSize();
                    byte[] iv = new byte[ivLen];
                    // The IV is filled from the input before init, because CBC decryption needs it
                    // when the cipher is initialised.
                    readIV(ciphertxt, iv);
                    cipher.init(Cipher.DECRYPT_MODE, 
                                new SecretKey(keyBytes, 0, keyBytes.length, RIJNDAEL_ALGORITHM),
                                new IvParameterSpec(iv));
                    break;

                case Crypto.DES_ECB_ALGORITHM:

                    cipher = Cipher.getInstance(DES_ECB_PADDING, PROVIDER_NAME);
                    cipher.init(Cipher.DECRYPT_MODE, 
                                new SecretKey(keyBytes, 0, keyBytes.length, DES_ALGORITHM));
                    break;

                case Crypto.PBE_DES3_CBC_SHA1_ALGORITHM:

                    ivLen = 16;
                    // iv was declared in the AES case; Java's switch scoping lets later cases
                    // assign it without declaring it again.
                    iv = new byte[ivLen];
                    readIV(ciphertxt, iv);
                    PBEParameterSpec pbep = new PBEParameterSpec(iv, 1);
                    PBEKeyBMP pbeKey = new PBEKeyBMP(b2c(keyBytes));

                    cipher = Cipher.getInstance(PBE_DES3_CBC_SHA1_ALGORITHM, PROVIDER_NAME);
                    cipher.init(Cipher.DECRYPT_MODE, pbeKey, pbep);
                    break;

                case Crypto.DES3_ECB_ALGORITHM:

                    cipher = Cipher.getInstance(DESEDE_ECB_PADDING, PROVIDER_NAME);
                    cipher.init(Cipher.DECRYPT_MODE, 
                                new SecretKey(keyBytes, 0, keyBytes.length, DESEDE_ALGORITHM));
                    break;

                case Crypto.DES3_CBC_ALGORITHM:

                    cipher = Cipher.getInstance(DESEDE_CBC_PADDING, PROVIDER_NAME);
                    ivLen = cipher.getBlockSize();
                    iv = new byte[ivLen];
                    readIV(ciphertxt, iv);
                    cipher.init(Cipher.DECRYPT_MODE, 
                                new SecretKey(keyBytes, 0, keyBytes.length, DESEDE_ALGORITHM),
                                new IvParameterSpec(iv));
                    break;

                default:

                    throw new AXSecurityException("Unsupported algorithm: " + algorithm);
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
     * algNames is indexed directly by the algorithm code, so its order must match the Crypto
     * constants for codes 0 to 4. The password-based scheme is refused before that lookup, and
     * codes outside 0 to 4 end in "unrecognized algorithm". Key length is the provider default
     * because init gets only the random source.
     */
    @Override
    public byte[] generateKey(int algorithm, SecureRandom secrand) 
    throws AXSecurityException {
	
        final String algNames[] = {RIJNDAEL_ALGORITHM, DES_ALGORITHM, null,
                                   DESEDE_ALGORITHM, DESEDE_ALGORITHM};

        if (algorithm == Crypto.PBE_DES3_CBC_SHA1_ALGORITHM) {
            throw new AXSecurityException("generateKey not supported for algorithm PBE_DES3_CBC_SHA1_ALGORITHM");
        }


        if (algorithm >= 0 && algorithm <= 4) {
            String alg = algNames[algorithm];
            try {
                KeyGenerator kg = KeyGenerator.getInstance(alg, PROVIDER_NAME);
                kg.init(secrand);
                javax.crypto.SecretKey key = kg.generateKey();
                return key.getEncoded();

            } catch (Exception e) {
                throw new AXSecurityException(e);
            }
        }

        throw new AXSecurityException("unrecognized algorithm: " + algorithm);
    }
}
