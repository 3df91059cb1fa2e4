// Stand-in for IAIK's iaik.security.cipher.PBEKeyBMP, written from its caller
// (providers/CryptoVendorImpl_entrust61): a password as a PBE key whose encoding is the password in
// BMPString form (UTF-16BE with two zero bytes at the end), as PKCS#12 derives keys from it. It is
// a javax.crypto.interfaces.PBEKey, so the JDK's PKCS#12 ciphers take the password as characters.
package iaik.security.cipher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.interfaces.PBEKey;

public class PBEKeyBMP implements PBEKey {
    private static final long serialVersionUID = 1L;
    private final char[] password;

    public PBEKeyBMP(char[] password) {
        this.password = password.clone();
    }

    public char[] getPassword() {
        return password.clone();
    }

    public byte[] getSalt() {
        return null;
    }

    public int getIterationCount() {
        return 0;
    }

    public String getAlgorithm() {
        return "PBE";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        ByteBuffer bmp = StandardCharsets.UTF_16BE.encode(java.nio.CharBuffer.wrap(password));
        byte[] out = new byte[bmp.remaining() + 2];
        bmp.get(out, 0, out.length - 2);
        return out;
    }
}
