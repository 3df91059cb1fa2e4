// Stand-in for IAIK's iaik.pkcs.pkcs12.PKCS8ShroudedKeyBag, written from its caller
// (impl/entrust61/EntrustIdentity): a key bag that was stored encrypted under the password.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class PKCS8ShroudedKeyBag extends KeyBag {
    public PKCS8ShroudedKeyBag(PrivateKey key, String friendlyName, byte[] localKeyID) {
        super(key, friendlyName, localKeyID);
    }
}
