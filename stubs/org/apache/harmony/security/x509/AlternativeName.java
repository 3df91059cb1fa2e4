// Stand-in for Apache Harmony's org.apache.harmony.security.x509.AlternativeName, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The value of a subject or issuer alternative name extension.
 */
public class AlternativeName extends ASN1Object {
    private final GeneralNames names;

    /**
     * @param subject true for a subject, false for an issuer alternative name; both encode alike
     */
    public AlternativeName(boolean subject, GeneralNames names) {
        this.names = names;
    }

    public ASN1Primitive toASN1Primitive() {
        return names.toASN1Primitive();
    }
}
