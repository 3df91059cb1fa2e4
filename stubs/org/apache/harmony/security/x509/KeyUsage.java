// Stand-in for Apache Harmony's org.apache.harmony.security.x509.KeyUsage, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The value of a key usage extension.
 */
public class KeyUsage extends ASN1Object {
    private final org.bouncycastle.asn1.x509.KeyUsage usage;

    /**
     * @param bits bits[i] is key usage bit i (0 digitalSignature ... 8 decipherOnly)
     */
    public KeyUsage(boolean[] bits) {
        int usage = 0;
        // Bits past index 31 wrap onto earlier flags; Harmony keeps them.
        for (int i = 0; i < bits.length; i++) {
            // BouncyCastle numbers bit i of the DER bit string as (i / 8) * 8 + 7 - i % 8
            if (bits[i]) usage |= 1 << ((i / 8) * 8 + 7 - i % 8);
        }
        this.usage = new org.bouncycastle.asn1.x509.KeyUsage(usage);
    }

    public ASN1Primitive toASN1Primitive() {
        return usage.toASN1Primitive();
    }
}
