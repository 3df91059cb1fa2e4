// Stand-in for Apache Harmony's org.apache.harmony.security.x509.TBSCertificate, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import java.math.BigInteger;

import org.apache.harmony.security.x501.Name;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The to-be-signed part of an X.509 certificate.
 */
public class TBSCertificate extends ASN1Object {
    /**
     * Only the encoding is kept: unlike Harmony's TBSCertificate, this stub has no getters for
     * version, serial number, names or extensions.
     */
    private final DERSequence seq;

    /**
     * @param version 0 for v1, 2 for v3
     * @param issuerUniqueID the issuer unique identifier bits, or null for none
     * @param subjectUniqueID the subject unique identifier bits, or null for none
     * @param extensions null for none
     */
    public TBSCertificate(int version, BigInteger serialNumber, AlgorithmIdentifier signature, Name issuer,
            Validity validity, Name subject, SubjectPublicKeyInfo subjectPublicKeyInfo,
            boolean[] issuerUniqueID, boolean[] subjectUniqueID, Extensions extensions) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        if (version != 0) v.add(new DERTaggedObject(true, 0, new ASN1Integer(version)));
        v.add(new ASN1Integer(serialNumber));
        v.add(signature);
        v.add(issuer);
        v.add(validity);
        v.add(subject);
        v.add(subjectPublicKeyInfo);
        if (issuerUniqueID != null) v.add(new DERTaggedObject(false, 1, bitString(issuerUniqueID)));
        if (subjectUniqueID != null) v.add(new DERTaggedObject(false, 2, bitString(subjectUniqueID)));
        if (extensions != null) v.add(new DERTaggedObject(true, 3, extensions));
        seq = new DERSequence(v);
    }

    private static DERBitString bitString(boolean[] bits) {
        byte[] bytes = new byte[(bits.length + 7) / 8];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) bytes[i / 8] |= 0x80 >> (i % 8);
        }
        return new DERBitString(bytes, bytes.length * 8 - bits.length);
    }

    public ASN1Primitive toASN1Primitive() {
        return seq;
    }
}
