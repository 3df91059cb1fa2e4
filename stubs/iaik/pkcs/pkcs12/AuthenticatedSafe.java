// Stand-in for IAIK's iaik.pkcs.pkcs12.AuthenticatedSafe, written from its caller
// (impl/entrust61/EntrustIdentity): a group of the bags of a PKCS#12 structure.
package iaik.pkcs.pkcs12;

public class AuthenticatedSafe {
    private final SafeBag[] bags;

    AuthenticatedSafe(SafeBag[] bags) {
        this.bags = bags;
    }

    public SafeBag[] getSafeBags() {
        return bags;
    }
}
