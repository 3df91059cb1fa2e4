// Stand-in for IAIK's iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo, written from its caller
// (impl/entrust61/ShroudedPKImpl): a PKCS#8 private key encrypted under a password with one of the
// password-based ciphers of AlgorithmID, through the JDK's ciphers and its
// javax.crypto.EncryptedPrivateKeyInfo encoding.
package iaik.pkcs.pkcs8;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.PBEKeyBMP;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedPrivateKeyInfo {
    private PrivateKey key;
    private byte[] encoded;

    /** Holds a key in clear until encrypt. */
    public EncryptedPrivateKeyInfo(PrivateKey key) {
        this.key = key;
    }

    /** Reads an encrypted key (DER) for decrypt. */
    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
        this.encoded = new javax.crypto.EncryptedPrivateKeyInfo(encoded).getEncoded();
    }

    public void encrypt(char[] password, AlgorithmID algorithm, SecureRandom random, int iterations)
            throws GeneralSecurityException, IOException {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        Cipher cipher = Cipher.getInstance(algorithm.getName());
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey(algorithm.getName(), password), new PBEParameterSpec(salt, iterations), random);
        encoded = new javax.crypto.EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key.getEncoded())).getEncoded();
    }

    public PrivateKey decrypt(char[] password) throws GeneralSecurityException, IOException {
        javax.crypto.EncryptedPrivateKeyInfo info = new javax.crypto.EncryptedPrivateKeyInfo(encoded);
        Cipher cipher = Cipher.getInstance(info.getAlgName());
        cipher.init(Cipher.DECRYPT_MODE, passwordKey(info.getAlgName(), password), info.getAlgParameters());
        PKCS8EncodedKeySpec spec = info.getKeySpec(cipher);
        return KeyFactory.getInstance(spec.getAlgorithm()).generatePrivate(spec);
    }

    /** PKCS#5 v1 (MD5 with DES) takes the password's bytes, PKCS#12 ciphers its characters. */
    private static Key passwordKey(String algorithm, char[] password) {
        return algorithm.contains("MD5") ? new SecretKeySpec(new String(password).getBytes(StandardCharsets.UTF_8), algorithm)
                                         : new PBEKeyBMP(password);
    }

    /** @return the DER encoding, or null before encrypt */
    public byte[] getEncoded() {
        return encoded;
    }
}
