/*
 * Defines the digest algorithms the S/MIME code accepts and maps user-supplied names to them. Each
 * constant is an AlgorithmID built with the library's object identifier and a short lowercase
 * name, which toString returns. lookupAlgorithm upper-cases the name before comparing it.
 */
package com.tibco.security.smime.cms;

import com.tibco.security.AXSecurityException;

import iaik.asn1.structures.AlgorithmID;

class DigestAlgorithms {
    /**
     * Each constant reuses the object identifier of the matching library AlgorithmID, so it
     * encodes the same way but prints as the short name.
     */
    static final AlgorithmID MD5    = new NamedAlgorithmId("md5",    AlgorithmID.md5);
    static final AlgorithmID SHA1   = new NamedAlgorithmId("sha1",   AlgorithmID.sha1);
    static final AlgorithmID SHA256 = new NamedAlgorithmId("sha256", AlgorithmID.sha256);
    static final AlgorithmID SHA384 = new NamedAlgorithmId("sha384", AlgorithmID.sha384);
    static final AlgorithmID SHA512 = new NamedAlgorithmId("sha512", AlgorithmID.sha512);

    static class NamedAlgorithmId extends AlgorithmID {
        private final String name;

        public NamedAlgorithmId(final String name, final AlgorithmID algId) {
            super(algId.getAlgorithm(), name);
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * getAlgorithms returns this same array instance, so an element written by a caller is seen by
     * every later caller.
     */
    private static final AlgorithmID[] ALL_ALGORITHMS = {
            SHA1, SHA256, SHA384, SHA512, MD5
    };

    static AlgorithmID[] getAlgorithms() {
        return ALL_ALGORITHMS;
    }

    static AlgorithmID lookupAlgorithm (String algoName) throws AXSecurityException {
        // A null name throws NullPointerException here. Case is folded but punctuation is not:
        // "Sha256" becomes "SHA256" and matches, while "SHA-256" reaches the unsupported branch.
        algoName = algoName.toUpperCase();
        // The bare name "SHA" is accepted as an alias for SHA-1.
        if (algoName.equals("SHA1") || algoName.equals("SHA")) {
            return SHA1;
        } else if (algoName.equals("MD5")) {
            return MD5;
        } else if (algoName.equals("SHA256")) {
            return SHA256;
        } else if (algoName.equals("SHA384")) {
            return SHA384;
        } else if (algoName.equals("SHA512")) {
            return SHA512;
        } else {
            throw new AXSecurityException ("unsupported message digest algorithm: " +
                                           algoName);
        }
    }
}
