// Stand-in for IAIK's iaik.security.cipher.SecretKey, written from its caller
// (providers/CryptoVendorImpl_entrust61): raw key bytes for a named symmetric algorithm.
package iaik.security.cipher;

import java.util.Arrays;

public class SecretKey implements javax.crypto.SecretKey {
    private static final long serialVersionUID = 1L;
    private final byte[] key;
    private final String algorithm;

    /** Copies len bytes of key from offset off. */
    public SecretKey(byte[] key, int off, int len, String algorithm) {
        this.key = Arrays.copyOfRange(key, off, off + len);
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    /** @return a copy, since ciphers may clear the array they are given */
    public byte[] getEncoded() {
        return key.clone();
    }
}
