// Stand-in for Apache Harmony's org.apache.harmony.security.x509.Extension, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A certificate extension: OID, criticality and the DER of its value in an OCTET STRING.
 */
public class Extension extends ASN1Object {
    private final org.bouncycastle.asn1.x509.Extension ext;

    /**
     * @param value the extension value, for example a KeyUsage
     * @throws IOException if value cannot be encoded
     */
    public Extension(String oid, boolean critical, ASN1Encodable value) throws IOException {
        ext = org.bouncycastle.asn1.x509.Extension.create(new ASN1ObjectIdentifier(oid), critical, value);
    }

    public ASN1Primitive toASN1Primitive() {
        return ext.toASN1Primitive();
    }
}
