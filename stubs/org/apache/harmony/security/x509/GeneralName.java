// Stand-in for Apache Harmony's org.apache.harmony.security.x509.GeneralName, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * One GeneralName choice, such as an e-mail address.
 */
public class GeneralName extends ASN1Object {
    /** The tag of an rfc822Name (e-mail address). */
    public static final int RFC822_NAME = org.bouncycastle.asn1.x509.GeneralName.rfc822Name;

    private final org.bouncycastle.asn1.x509.GeneralName name;

    /**
     * @param tag the choice, for example RFC822_NAME
     * @param name the name in its string form
     */
    public GeneralName(int tag, String name) {
        this.name = new org.bouncycastle.asn1.x509.GeneralName(tag, name);
    }

    public ASN1Primitive toASN1Primitive() {
        return name.toASN1Primitive();
    }
}
