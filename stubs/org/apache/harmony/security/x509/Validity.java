// Stand-in for Apache Harmony's org.apache.harmony.security.x509.Validity, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Time;

/**
 * The validity of a certificate; dates from 1950 to 2049 are encoded as UTCTime, others as
 * GeneralizedTime.
 */
public class Validity extends ASN1Object {
    /**
     * Unlike Harmony's Validity, no getNotBefore or getNotAfter.
     */
    private final DERSequence seq;

    public Validity(Date notBefore, Date notAfter) {
        seq = new DERSequence(new ASN1Encodable[] {new Time(notBefore), new Time(notAfter)});
    }

    public ASN1Primitive toASN1Primitive() {
        return seq;
    }
}
