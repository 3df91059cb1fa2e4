// Stand-in for Apache Harmony's org.apache.harmony.security.x509.Certificate, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;

/**
 * A signed X.509 certificate; getEncoded() gives its DER encoding.
 */
public class Certificate extends ASN1Object {
    private final DERSequence seq;

    public Certificate(TBSCertificate tbsCertificate, AlgorithmIdentifier algId, byte[] signature) {
        seq = new DERSequence(new ASN1Encodable[] {tbsCertificate, algId, new DERBitString(signature)});
    }

    /**
     * ASN1Object.getEncoded() declares IOException here; Harmony's declares none.
     */
    public ASN1Primitive toASN1Primitive() {
        return seq;
    }
}
