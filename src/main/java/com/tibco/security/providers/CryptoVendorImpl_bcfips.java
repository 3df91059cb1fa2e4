package com.tibco.security.providers;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.impl.certs.CryptoVendor;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The BCFIPS twin of CryptoVendorImpl_j2se: the same algorithms and output layout
 * (IV or salt, then the cipher text), so a value renamed by one is undone by the other.
 */
public class CryptoVendorImpl_bcfips extends CryptoVendor {

    static final String PROVIDER = "BCFIPS";

    static final String DES_ECB_TRANSFORMATION = "DES/ECB/PKCS5Padding";

    static final String DESEDE_ECB_TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    static final String DESEDE_CBC_TRANSFORMATION = "DESede/CBC/PKCS5Padding";

    static final String AES_CBC_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    static final String PBE_CIPHER = "PBEWITHSHAAND3-KEYTRIPLEDES-CBC";

    static final String PBE_KEY_FACTORY = "PBEWITHSHAAND3-KEYTRIPLEDES";

    static {
        // initialize the crypto settings, which install the BCFIPS provider
        SecurityConfig.getInstance();
    }

    /**
     * Creates the cipher for the given algorithm number; iv is the IV or salt (null for ECB).
     */
    private Cipher initCipher(int mode, int algorithm, byte[] key, byte[] iv) throws Exception {
        Cipher cipher;
        switch(algorithm) {
        case Crypto.AES_128_CBC_ALGORITHM: // AES
            cipher = Cipher.getInstance(AES_CBC_TRANSFORMATION, PROVIDER);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            break;
        case Crypto.DES_ECB_ALGORITHM: // DES ECB
            cipher = Cipher.getInstance(DES_ECB_TRANSFORMATION, PROVIDER);
            cipher.init(mode, new SecretKeySpec(key, "DES"));
            break;
        case Crypto.PBE_DES3_CBC_SHA1_ALGORITHM: { // PBE with SHA1 and triple DES, one iteration
            cipher = Cipher.getInstance(PBE_CIPHER, PROVIDER);
            PBEKeySpec keySpec = new PBEKeySpec(new String(maskEvenBytes(key), "UTF-16").toCharArray());
            SecretKey pbeKey = SecretKeyFactory.getInstance(PBE_KEY_FACTORY, PROVIDER).generateSecret(keySpec);
            keySpec.clearPassword();
            cipher.init(mode, pbeKey, new PBEParameterSpec(iv, 1));
        }
        break;
        case Crypto.DES3_ECB_ALGORITHM: // triple DES ECB
            cipher = Cipher.getInstance(DESEDE_ECB_TRANSFORMATION, PROVIDER);
            cipher.init(mode, new SecretKeySpec(key, "DESede"));
            break;
        case Crypto.DES3_CBC_ALGORITHM: // triple DES CBC
            cipher = Cipher.getInstance(DESEDE_CBC_TRANSFORMATION, PROVIDER);
            cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
            break;
        default:
            throw new AXSecurityException("unsupported algorithm: " + algorithm);
        }
        return cipher;
    }

    /**
     * @return the length of the IV (AES, triple DES CBC) or salt (PBE) that leads the output
     */
    private static int ivLength(int algorithm) {
        switch(algorithm) {
        case Crypto.AES_128_CBC_ALGORITHM: return 16;
        case Crypto.PBE_DES3_CBC_SHA1_ALGORITHM: return 16;
        case Crypto.DES3_CBC_ALGORITHM: return 8;
        default: return 0;
        }
    }

    @Override
    public byte[] rename(char[] password, int algorithm, byte[] key) throws AXSecurityException {
        try {
            int ivLen = ivLength(algorithm);
            byte[] iv = null;
            if (ivLen > 0) {
                iv = new byte[ivLen];
                SecurityConfig.getInstance().getSecureRandom().nextBytes(iv);
            }
            Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, algorithm, key, iv);

            // each char is written as two bytes, low byte first
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            if (ivLen > 0) bas.write(iv);
            CipherOutputStream cout = new CipherOutputStream(bas, cipher);
            for (int i=0; i<password.length; i++) {
                cout.write((byte)(password[i] & 0xff));
                cout.write((byte)(password[i] >> 8));
            }
            cout.close();
            return bas.toByteArray();
        } catch (AXSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    @Override
    public char[] undo(byte[] encrypted, int algorithm, byte[] key) throws AXSecurityException {
        try {
            int ivLen = ivLength(algorithm);
            byte[] iv = null;
            if (ivLen > 0) {
                iv = new byte[ivLen];
                readIV(encrypted, iv);
            }
            return decrypt(encrypted, ivLen, initCipher(Cipher.DECRYPT_MODE, algorithm, key, iv));
        } catch (BufferUnderflowException e) {
            throw new AXSecurityException("Invalid key or manipulated data", e);
        } catch (BadPaddingException e) {
            throw new AXSecurityException("Invalid key or manipulated data", e);
        } catch (AXSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    @Override
    public byte[] generateKey(int algNum, SecureRandom srand) throws AXSecurityException {
        if (algNum == Crypto.PBE_DES3_CBC_SHA1_ALGORITHM) {
            throw new AXSecurityException("generateKey not supported for algorithm PBE_DES3_CBC_SHA1_ALGORITHM");
        }
        String[] algNames = {"AES","DES",null,"DESede","DESede"};

        if (algNum < 0 || algNum > 4) throw new AXSecurityException("unrecognized algorithm: "+algNum);

        try {
            KeyGenerator generator = KeyGenerator.getInstance(algNames[algNum], PROVIDER);
            generator.init(srand);
            return generator.generateKey().getEncoded();
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Keeps the first two bytes and every odd-indexed byte, zeroes the rest (as the j2se vendor).
     */
    private byte[] maskEvenBytes(byte[] originalArray) {
        byte[] maskedArray = new byte[originalArray.length];
        for(int i = 0; i < originalArray.length; ++i){
            if((i<2) || (i%2==1)) {
                maskedArray[i] = originalArray[i];
            }
        }
        return maskedArray;
    }
}
