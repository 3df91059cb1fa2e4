// Stand-in for Apache Harmony's org.apache.harmony.security.x509.SubjectPublicKeyInfo, written from its
// callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding.
package org.apache.harmony.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A public key with its algorithm, as in X.509 and PKCS#10.
 */
public class SubjectPublicKeyInfo extends ASN1Object {
    /** Decodes the DER of a SubjectPublicKeyInfo, such as PublicKey.getEncoded(). */
    public static final Decoder ASN1 = new Decoder();

    /**
     * Only the decoder builds one; Harmony's class also has public constructors,
     * getAlgorithmIdentifier and getPublicKey.
     */
    private final org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info;

    private SubjectPublicKeyInfo(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info) {
        this.info = info;
    }

    /**
     * @return the bytes of the subjectPublicKey bit string
     */
    public byte[] getSubjectPublicKey() {
        return info.getPublicKeyData().getBytes();
    }

    public ASN1Primitive toASN1Primitive() {
        return info.toASN1Primitive();
    }

    /** The decoder of {@link SubjectPublicKeyInfo#ASN1}. */
    public static final class Decoder {
        private Decoder() {
        }

        /**
         * @return a SubjectPublicKeyInfo
         * @throws IOException if encoded is not one
         */
        public Object decode(byte[] encoded) throws IOException {
            try {
                return new SubjectPublicKeyInfo(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(
                    ASN1Primitive.fromByteArray(encoded)));
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
