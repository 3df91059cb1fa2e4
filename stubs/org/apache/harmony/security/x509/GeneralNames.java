// Stand-in for Apache Harmony's org.apache.harmony.security.x509.GeneralNames, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * A sequence of GeneralName, empty until names are added.
 */
public class GeneralNames extends ASN1Object {
    private final ASN1EncodableVector names = new ASN1EncodableVector();

    public void addName(GeneralName name) {
        names.add(name);
    }

    public ASN1Primitive toASN1Primitive() {
        return new DERSequence(names);
    }
}
