/*
 * Builds throwaway keys and X.509 certificates with Bouncy Castle for other tests: a self-signed
 * CA, entities issued under a CA, or self-signed end entities. Every certificate goes through
 * sign, which sets validity in days relative to now, critical basic constraints, optional key
 * usage and a serial from a shared counter. Entity keeps the key pair with its chain leaf first
 * and turns them into key store bytes, a library Identity or Cert objects.
 */
package com.tibco.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys and certificates for the tests: a CA and the entities it issues.
 */
public final class TestPki {

    /**
     * Milliseconds per day: 24 * 3600 * 1000 = 86,400,000; the L suffix keeps the product and
     * later multiplications in long.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Serials start at the current time in ms and are taken with incrementAndGet, so each
     * certificate made in this JVM gets a distinct serial, even across threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    /** A key pair and its certificate chain, the entity's own certificate first. */
    public static final class Entity {
        public final KeyPair keys;
        public final X509Certificate[] chain;

        /**
         * Stores the array as given; chain[0] must be the entity's own certificate, as cert()
         * assumes.
         */
        Entity(KeyPair keys, X509Certificate[] chain) {
            this.keys = keys;
            this.chain = chain;
        }

        public X509Certificate cert() {
            return chain[0];
        }

        /** @return this entity as a PKCS12 key store of one key entry "key" */
        public byte[] pkcs12(char[] password) throws Exception {
            return store("PKCS12", password);
        }

        /**
         * Works with any KeyStore type the installed providers offer, such as PKCS12 or BCFKS, and
         * the key password also protects the store.
         */
        public byte[] store(String type, char[] password) throws Exception {
            KeyStore ks = KeyStore.getInstance(type);
            // load(null, null) creates the empty store that setKeyEntry requires.
            ks.load(null, null);
            ks.setKeyEntry("key", keys.getPrivate(), password, chain);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, password);
            return out.toByteArray();
        }

        /**
         * Goes through PKCS12 bytes, so the Identity is parsed by the library from a stream.
         */
        public Identity identity(char[] password) throws Exception {
            return IdentityFactory.createIdentity(new ByteArrayInputStream(pkcs12(password)), "PKCS12", password);
        }

        public Cert[] certs() throws Exception {
            Cert[] certs = new Cert[chain.length];
            for (int i = 0; i < chain.length; i++)
                certs[i] = CertFactory.createCert(chain[i]);
            return certs;
        }
    }

    public static KeyPair keyPair(String algorithm) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
        // Always 2048 bits, whatever the algorithm.
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** A self-signed CA valid from yesterday for a year. */
    public static Entity ca(String cn) throws Exception {
        KeyPair kp = keyPair("RSA");
        // Issuer and subject carry the same name and the cert is signed with its own key, with the
        // CA flag set and valid from one day back to 365 days ahead.
        return new Entity(kp, new X509Certificate[] {
            sign("CN=" + cn, kp, "CN=" + cn, kp.getPrivate(), true, -1, 365) });
    }

    /** An end entity issued by the CA, valid from yesterday for a year. */
    public static Entity issue(Entity ca, String cn) throws Exception {
        return issue(ca, cn, false, -1, 365);
    }

    public static Entity issue(Entity ca, String cn, boolean isCa, int fromDays, int toDays) throws Exception {
        // Key usage follows the CA flag through usage(isCa).
        return issue(ca, cn, isCa, fromDays, toDays, usage(isCa));
    }

    /** An entity with these KeyUsage bits (none for 0), valid from yesterday for a year. */
    public static Entity issue(Entity ca, String cn, int keyUsage) throws Exception {
        // A keyUsage of 0 leaves out the KeyUsage extension altogether, which gives a certificate
        // with no key usage and no CA flag.
        return issue(ca, cn, false, -1, 365, keyUsage);
    }

    static Entity issue(Entity ca, String cn, boolean isCa, int fromDays, int toDays, int keyUsage) throws Exception {
        KeyPair kp = keyPair("RSA");
        // The chain is one longer than the CA's: the new cert goes first and the CA's whole chain
        // follows, so an entity issued by a sub CA under a root gets leaf, sub, root.
        X509Certificate[] chain = new X509Certificate[ca.chain.length + 1];
        // The issuer name is the CA certificate's own subject in its RFC 2253 form, so it matches
        // the CA cert exactly.
        chain[0] = sign("CN=" + cn, kp, ca.cert().getSubjectX500Principal().getName(), ca.keys.getPrivate(),
            isCa, fromDays, toDays, keyUsage);
        System.arraycopy(ca.chain, 0, chain, 1, ca.chain.length);
        return new Entity(kp, chain);
    }

    /** An end entity with the given keys (DSA, say), issued by the CA. */
    public static Entity issue(Entity ca, String cn, KeyPair kp) throws Exception {
        // Unlike the other issue methods, this chain holds only the new cert and the CA's own
        // cert, not the CA's full chain.
        return new Entity(kp, new X509Certificate[] { sign("CN=" + cn, kp, ca.cert().getSubjectX500Principal().getName(),
            ca.keys.getPrivate(), false, -1, 365), ca.cert() });
    }

    /** A self-signed end entity that is no CA. */
    public static Entity selfSigned(String cn) throws Exception {
        KeyPair kp = keyPair("RSA");
        return new Entity(kp, new X509Certificate[] {
            sign("CN=" + cn, kp, "CN=" + cn, kp.getPrivate(), false, -1, 365) });
    }

    static int usage(boolean ca) {
        // CAs get keyCertSign and cRLSign; end entities get digitalSignature, keyEncipherment and
        // nonRepudiation.
        return ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
            : KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.nonRepudiation;
    }

    static X509Certificate sign(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey,
            boolean ca, int fromDays, int toDays) throws Exception {
        return sign(subject, subjectKeys, issuer, issuerKey, ca, fromDays, toDays, usage(ca));
    }

    static X509Certificate sign(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey,
            boolean ca, int fromDays, int toDays, int keyUsage) throws Exception {
        long now = System.currentTimeMillis();
        // Validity example: fromDays -1 and toDays 365 give notBefore = now - 86,400,000 ms and
        // notAfter = now + 365 * 86,400,000 ms; int times long DAY is computed in long.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(issuer),
            BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now + fromDays * DAY), new Date(now + toDays * DAY),
            new X500Principal(subject), subjectKeys.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (subject.equals("CN=127.0.0.1")) // for clients that check the host name
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        // Zero means no KeyUsage extension; any other value is added as critical.
        if (keyUsage != 0)
            b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        // The signature algorithm follows the issuer's key: a DSA issuer signs with SHA256withDSA,
        // any other key type with SHA256withRSA.
        String alg = issuerKey.getAlgorithm().equals("DSA") ? "SHA256withDSA" : "SHA256withRSA";
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(alg).build(issuerKey)));
    }

    /**
     * Returns a new array holding all of a followed by all of b.
     */
    public static Certificate[] concat(Certificate[] a, Certificate[] b) {
        Certificate[] all = new Certificate[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
