// Stand-in for Apache Harmony's org.apache.harmony.security.x509.AlgorithmIdentifier, written
// from its callers (the CSRImpl classes); BouncyCastle FIPS does the DER encoding and the naming.
package org.apache.harmony.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * An algorithm OID with its parameters.
 */
public class AlgorithmIdentifier extends ASN1Object {
    private final org.bouncycastle.asn1.x509.AlgorithmIdentifier algId;

    /**
     * @param oid the algorithm OID in dotted form
     * @param parameters the DER encoding of the parameters, or null for none
     */
    public AlgorithmIdentifier(String oid, byte[] parameters) {
        try {
            algId = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(new ASN1ObjectIdentifier(oid),
                parameters == null ? null : ASN1Primitive.fromByteArray(parameters));
        } catch (IOException e) {
            throw new IllegalArgumentException("bad algorithm parameters", e);
        }
    }

    /**
     * @return the OID in dotted form
     */
    public String getAlgorithm() {
        return algId.getAlgorithm().getId();
    }

    /**
     * @return the JCA name of the algorithm, for example SHA256WITHRSA
     */
    public String getAlgorithmName() {
        return new DefaultAlgorithmNameFinder().getAlgorithmName(algId.getAlgorithm());
    }

    public ASN1Primitive toASN1Primitive() {
        return algId.toASN1Primitive();
    }
}
