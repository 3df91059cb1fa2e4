// Stand-in for Apache Harmony's org.apache.harmony.security.x509.SubjectKeyIdentifier, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The value of a subject key identifier extension.
 */
public class SubjectKeyIdentifier extends ASN1Object {
    private final org.bouncycastle.asn1.x509.SubjectKeyIdentifier id;

    public SubjectKeyIdentifier(byte[] keyIdentifier) {
        id = new org.bouncycastle.asn1.x509.SubjectKeyIdentifier(keyIdentifier);
    }

    public ASN1Primitive toASN1Primitive() {
        return id.toASN1Primitive();
    }
}
