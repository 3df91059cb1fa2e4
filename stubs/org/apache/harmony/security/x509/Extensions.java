// Stand-in for Apache Harmony's org.apache.harmony.security.x509.Extensions, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * The extensions of a certificate, in the order given.
 */
public class Extensions extends ASN1Object {
    private final DERSequence seq;

    public Extensions(List<Extension> extensions) {
        seq = new DERSequence(extensions.toArray(new ASN1Encodable[0]));
    }

    public ASN1Primitive toASN1Primitive() {
        return seq;
    }
}
