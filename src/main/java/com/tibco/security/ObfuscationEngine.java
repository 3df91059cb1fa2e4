package com.tibco.security;

import com.tibco.security.dyn.impl.KeyDerivation;
import com.tibco.security.impl.certs.Base64;
import com.tibco.security.impl.certs.CryptoVendor;
import com.tibco.security.util.TibcryptUtil;

import javax.crypto.SecretKey;

/**
 * Reads passwords that arrive in the encrypted form of the dyn package's encryptors:
 * <code>"#!!"</code> followed by Base64.
 */
final class ObfuscationEngine
{
    /**
     * Prefix of an encrypted value.
     */
    static final String ENCRYPTION_PREFIX = "#!!";

    private ObfuscationEngine() {
    }

    /**
     * @param in a string which may be an encrypted value
     * @return true if <code>in</code> starts with the encryption prefix
     */
    static boolean hasEncryptionPrefix(String in) {
        // Null gives false rather than an exception.
        return in != null && in.startsWith(ENCRYPTION_PREFIX);
    }

    /**
     * Decrypts an encrypted value. A value of odd length holds a version byte and the AES
     * cipher text under the key derived on this host (a locally derived encryptor); any other
     * value is the PBE cipher text under the key of the application context started on this
     * thread, or else the global symmetric key.
     *
     * @param encrypted the encrypted value, with its prefix
     * @return the clear characters
     * @throws AXSecurityException if the value cannot be decrypted or no key is set
     */
    static char[] decrypt(String encrypted) throws AXSecurityException {
        if (!hasEncryptionPrefix(encrypted)) {
            throw new AXSecurityException("not an encrypted value");
        }
        // Base64 of everything after the three-character prefix.
        byte[] data = Base64.decode(encrypted.substring(ENCRYPTION_PREFIX.length()));
        // Length parity picks the format. For example, 1 version byte plus 32 bytes of cipher text
        // is 33, odd.
        if (data.length % 2 == 1) {
            byte[] clear = null;
            try {
                clear = KeyDerivation.unprotectBytes(data);
                char[] chars = new char[clear.length / 2];
                for (int i = 0; i < chars.length; i++) {
                    // Two bytes per char, high byte first, the packing
                    // AbstractEncryptedStringBuffer uses: 0x00 0x41 gives 'A'. A trailing odd byte
                    // is dropped.
                    chars[i] = (char) (((clear[2 * i] & 0xff) << 8) | (clear[2 * i + 1] & 0xff));
                }
                return chars;
            } catch (RuntimeException e) {
                throw new AXSecurityException("Cannot decrypt the value", e);
            } finally {
                TibcryptUtil.wipe(clear);
            }
        }
        // The application-context key of this thread wins over the global key.
        SecretKey key = KeyDerivation.getThreadKey();
        if (key == null) {
            key = KeyDerivation.getGlobalKey();
        }
        if (key == null) {
            throw new AXSecurityException("No key to decrypt with: no application context or symmetric key started");
        }
        // The encoded copy is wiped after use; the key object itself is left untouched.
        byte[] keyBytes = key.getEncoded();
        try {
            return CryptoVendor.getInstance().undo(data, Crypto.PBE_DES3_CBC_SHA1_ALGORITHM, keyBytes);
        } finally {
            TibcryptUtil.wipe(keyBytes);
        }
    }
}
