// Stand-in for Apache Harmony's org.apache.harmony.security.pkcs10.CertificationRequestInfo,
// written from its callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.pkcs10;

import java.util.List;

import org.apache.harmony.security.x501.Name;
import org.apache.harmony.security.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The PKCS#10 CertificationRequestInfo: version, subject, public key and [0] attributes, the
 * part of a request that its signature covers.
 */
public class CertificationRequestInfo extends ASN1Object {
    private final DERSequence seq;

    /**
     * @param attributes the request attributes; null for none (an empty set is encoded)
     */
    public CertificationRequestInfo(int version, Name subject, SubjectPublicKeyInfo subjectPublicKeyInfo,
            List<? extends ASN1Encodable> attributes) {
        ASN1Encodable[] attrs = attributes == null ? new ASN1Encodable[0] : attributes.toArray(new ASN1Encodable[0]);
        seq = new DERSequence(new ASN1Encodable[] {new ASN1Integer(version), subject, subjectPublicKeyInfo,
            new DERTaggedObject(false, 0, new DERSet(attrs))});
    }

    public ASN1Primitive toASN1Primitive() {
        return seq;
    }
}
