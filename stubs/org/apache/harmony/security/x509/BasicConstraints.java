// Stand-in for Apache Harmony's org.apache.harmony.security.x509.BasicConstraints, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The value of a basic constraints extension.
 */
public class BasicConstraints extends ASN1Object {
    private final org.bouncycastle.asn1.x509.BasicConstraints value;

    /**
     * @param encoding the DER encoding of the BasicConstraints sequence
     * @throws IOException if encoding is not one
     */
    public BasicConstraints(byte[] encoding) throws IOException {
        try {
            value = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(ASN1Primitive.fromByteArray(encoding));
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public ASN1Primitive toASN1Primitive() {
        return value.toASN1Primitive();
    }
}
