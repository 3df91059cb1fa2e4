// Stand-in for Apache Harmony's org.apache.harmony.security.x501.Name, written from its callers
// (the CSRImpl classes); the JDK parses the name and BouncyCastle FIPS holds its DER encoding.
package org.apache.harmony.security.x501;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * An X.501 distinguished name.
 */
public class Name extends ASN1Object {
    private final X500Name name;

    /**
     * @param dn an RFC 2253 or RFC 1779 string, whose first attribute is encoded last
     * @throws IOException if dn is not a valid name
     */
    public Name(String dn) throws IOException {
        try {
            name = X500Name.getInstance(new X500Principal(dn).getEncoded());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public ASN1Primitive toASN1Primitive() {
        return name.toASN1Primitive();
    }
}
