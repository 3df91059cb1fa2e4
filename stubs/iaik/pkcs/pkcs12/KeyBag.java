// Stand-in for IAIK's iaik.pkcs.pkcs12.KeyBag, written from its callers (impl/entrust61): a PKCS#12
// bag holding a private key.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag extends SafeBag {
    private final PrivateKey key;

    public KeyBag(PrivateKey key, String friendlyName, byte[] localKeyID) {
        super(friendlyName, localKeyID);
        this.key = key;
    }

    public PrivateKey getPrivateKey() {
        return key;
    }
}
