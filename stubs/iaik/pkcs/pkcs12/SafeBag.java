// Stand-in for IAIK's iaik.pkcs.pkcs12.SafeBag, written from its callers (impl/entrust61): one bag
// of a PKCS#12 structure with its friendly name and local key ID, by which a key bag and the
// certificate bag of its own certificate are paired.
package iaik.pkcs.pkcs12;

public abstract class SafeBag {
    private final String friendlyName;
    private final byte[] localKeyID;

    SafeBag(String friendlyName, byte[] localKeyID) {
        this.friendlyName = friendlyName;
        this.localKeyID = localKeyID;
    }

    String getFriendlyName() {
        return friendlyName;
    }

    /** @return the local key ID, or null for a bag that is paired with none */
    public byte[] getLocalKeyID() {
        return localKeyID;
    }
}
