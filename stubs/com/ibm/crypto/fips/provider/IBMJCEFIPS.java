/*
 * Stand-in for the IBM SDK's FIPS JCE provider (com.ibm.crypto.fips.provider.IBMJCEFIPS), the default
 * of the system property com.tibco.jceProviderClass that providers/SecurityVendor_ibm loads by
 * reflection. It serves, under the IBM names the ibm vendor asks for, the services of the JDK's own
 * providers (SUN, SunRsaSign, SunJCE), found through Security.getProvider and Provider.getService.
 * The one service of its own is the PBEWithSHAAnd3KeyTripleDES key factory: SunJCE's
 * PBEWithSHA1AndDESede factory takes only ASCII passwords, while CryptoVendorImpl_ibm derives others.
 */
package com.ibm.crypto.fips.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

public class IBMJCEFIPS extends Provider {
    private static final long serialVersionUID = 1L;

    static final String PBE_3DES = "PBEWithSHAAnd3KeyTripleDES";

    public IBMJCEFIPS() {
        this("IBMJCEFIPS");
    }

    /** For the stand-in of the provider named IBMJCE, which serves the same. */
    protected IBMJCEFIPS(String name) {
        super(name, "17", name + " stand-in on the JDK providers");
        serve("KeyStore", "PKCS12KS", "SUN", "PKCS12");
        serve("KeyStore", "PKCS12", "SUN", "PKCS12");
        serve("KeyStore", "JKS", "SUN", "JKS");
        serve("KeyStore", "JCEKS", "SunJCE", "JCEKS");
        serve("SecureRandom", "IBMSecureRandom", "SUN", "DRBG");
        serve("KeyFactory", "RSA", "SunRsaSign", "RSA");
        serve("KeyFactory", "DSA", "SUN", "DSA");
        for (String alg : new String[] {"AES", "DES", "DESede"}) {
            serve("Cipher", alg, "SunJCE", alg);
            serve("KeyGenerator", alg, "SunJCE", alg);
        }
        serve("Cipher", PBE_3DES, "SunJCE", "PBEWithSHA1AndDESede");
        for (String alg : new String[] {"MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512"})
            serve("MessageDigest", alg, "SUN", alg);
        putService(new Service(this, "SecretKeyFactory", PBE_3DES, PBEKeyFactory.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new PBEKeyFactory();
            }
        });
    }

    /** Serves type/alg with a new engine of the JDK provider jdk's service type/jdkAlg. */
    private void serve(String type, String alg, String jdk, String jdkAlg) {
        putService(new Service(this, type, alg, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                Provider p = Security.getProvider(jdk);
                Service s = p == null ? null : p.getService(type, jdkAlg);
                if (s == null)
                    throw new NoSuchAlgorithmException(jdk + " does not serve " + type + "." + jdkAlg);
                return s.newInstance(param);
            }
        });
    }

    /** Makes PBE keys of any password; SunJCE's PKCS#12 PBE cipher derives the key from their chars. */
    static final class PBEKeyFactory extends SecretKeyFactorySpi {
        @Override
        protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
            if (!(spec instanceof PBEKeySpec))
                throw new InvalidKeySpecException("PBEKeySpec required");
            return new Password(((PBEKeySpec) spec).getPassword());
        }

        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> spec) throws InvalidKeySpecException {
            if (!(key instanceof PBEKey) || !spec.isAssignableFrom(PBEKeySpec.class))
                throw new InvalidKeySpecException("PBEKey to PBEKeySpec only");
            return new PBEKeySpec(((PBEKey) key).getPassword());
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            if (!(key instanceof PBEKey))
                throw new InvalidKeyException("PBEKey required");
            return new Password(((PBEKey) key).getPassword());
        }
    }

    /** A password as a PBE key without salt or iteration count (the cipher's parameters give them). */
    static final class Password implements PBEKey {
        private static final long serialVersionUID = 1L;
        private final char[] password;

        Password(char[] password) {
            this.password = password.clone();
        }

        public char[] getPassword() {
            return password.clone();
        }

        public byte[] getSalt() {
            return null;
        }

        public int getIterationCount() {
            return 0;
        }

        public String getAlgorithm() {
            return PBE_3DES;
        }

        public String getFormat() {
            return "RAW";
        }

        /** The password as big-endian UTF-16, as PKCS#12 key derivation takes it (without the trailing 0). */
        public byte[] getEncoded() {
            byte[] b = new byte[password.length * 2];
            for (int i = 0; i < password.length; i++) {
                b[2 * i] = (byte) (password[i] >> 8);
                b[2 * i + 1] = (byte) password[i];
            }
            return b;
        }
    }
}
