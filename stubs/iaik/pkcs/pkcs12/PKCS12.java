// Stand-in for IAIK's iaik.pkcs.pkcs12.PKCS12, written from its callers (impl/entrust61 and the
// stand-in Entrust User): a PKCS#12 structure read and written by the JDK's "PKCS12" KeyStore. On
// reading, each key entry gives a shrouded key bag and certificate bags for its chain; the key bag
// and the bag of its own certificate share a local key ID (the entry's alias). On writing, each
// key bag is stored with the chain that starts at the certificate bag of the same local key ID,
// the key encrypted with PBEWithSHA1AndDESede at the given iteration count.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

public class PKCS12 {
    private byte[] encoded;
    private KeyBag[] keyBags = new KeyBag[0];
    private CertificateBag[] certBags = new CertificateBag[0];
    private int iterations;
    private KeyStore store;
    private char[] password;

    /** Reads the structure; decrypt opens it. */
    public PKCS12(InputStream in) throws IOException, PKCSParsingException {
        // Only the bytes are kept here. IAIK's PKCS12 parses the structure in this constructor,
        // but in this stub malformed data shows up later, when decrypt fails with a PKCSException.
        encoded = in.readAllBytes();
        if (encoded.length == 0)
            throw new PKCSParsingException("no PKCS#12 data", null);
    }

    /** A new structure of these bags; encrypt and writeTo store it. */
    public PKCS12(KeyBag[] keyBags, CertificateBag[] certBags, int iterations) {
        this.keyBags = keyBags;
        this.certBags = certBags;
        this.iterations = iterations;
    }

    /** Opens a structure read from a stream; a wrong password fails. */
    public void decrypt(char[] pwd) throws PKCSException {
        List<KeyBag> keys = new ArrayList<KeyBag>();
        List<CertificateBag> certs = new ArrayList<CertificateBag>();
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(encoded), pwd);
            for (String alias : Collections.list(ks.aliases())) {
                Certificate[] chain = ks.isKeyEntry(alias) ? ks.getCertificateChain(alias) : new Certificate[] { ks.getCertificate(alias) };
                byte[] id = ks.isKeyEntry(alias) ? alias.getBytes(StandardCharsets.UTF_8) : null;
                if (id != null)
                    keys.add(new PKCS8ShroudedKeyBag((PrivateKey) ks.getKey(alias, pwd), alias, id));
                for (int i = 0; i < chain.length; i++) {
                    X509Certificate cert = new X509Certificate(chain[i].getEncoded());
                    if ((i == 0 && id != null) || !contains(certs, cert))
                        certs.add(new CertificateBag(cert, null, i == 0 ? id : null));
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new PKCSException("cannot open the PKCS#12 data: " + e.getMessage(), e);
        }
        keyBags = keys.toArray(new KeyBag[0]);
        certBags = certs.toArray(new CertificateBag[0]);
    }

    private static boolean contains(List<CertificateBag> bags, X509Certificate cert) {
        for (CertificateBag b : bags)
            if (b.getCertificate().equals(cert)) return true;
        return false;
    }

    public AuthenticatedSafe[] getAuthenticatedSafes() {
        List<SafeBag> bags = new ArrayList<SafeBag>(Arrays.asList(keyBags));
        bags.addAll(Arrays.asList(certBags));
        return new AuthenticatedSafe[] { new AuthenticatedSafe(bags.toArray(new SafeBag[0])) };
    }

    public CertificateBag[] getCertificateBags() {
        return certBags;
    }

    /** @return the first key bag that is not shrouded, or null */
    public KeyBag getKeyBag() {
        for (KeyBag k : keyBags)
            if (!(k instanceof PKCS8ShroudedKeyBag)) return k;
        return null;
    }

    /** Protects a new structure with the password. */
    public void encrypt(char[] pwd) throws PKCSException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            for (int i = 0; i < keyBags.length; i++) {
                byte[] salt = new byte[20];
                new SecureRandom().nextBytes(salt);
                String alias = keyBags[i].getFriendlyName() != null ? keyBags[i].getFriendlyName() : "key" + (i + 1);
                ks.setEntry(alias, new KeyStore.PrivateKeyEntry(keyBags[i].getPrivateKey(), chain(keyBags[i].getLocalKeyID())),
                    new KeyStore.PasswordProtection(pwd, "PBEWithSHA1AndDESede", new PBEParameterSpec(salt, iterations)));
            }
            store = ks;
            password = pwd.clone();
        } catch (IOException | GeneralSecurityException e) {
            throw new PKCSException("cannot protect the PKCS#12 data: " + e.getMessage(), e);
        }
    }

    /** The chain from the certificate bag of this local key ID up through its issuers. */
    private Certificate[] chain(byte[] localKeyID) throws PKCSException {
        List<Certificate> chain = new ArrayList<Certificate>();
        for (CertificateBag b : certBags)
            if (localKeyID != null && Arrays.equals(localKeyID, b.getLocalKeyID())) chain.add(b.getCertificate());
        if (chain.isEmpty())
            throw new PKCSException("no certificate for a key", null);
        for (X509Certificate c = (X509Certificate) chain.get(0); !c.getIssuerX500Principal().equals(c.getSubjectX500Principal()); ) {
            X509Certificate issuer = null;
            for (CertificateBag b : certBags)
                if (b.getCertificate().getSubjectX500Principal().equals(c.getIssuerX500Principal())) issuer = b.getCertificate();
            if (issuer == null || chain.contains(issuer)) break;
            chain.add(issuer);
            c = issuer;
        }
        return chain.toArray(new Certificate[0]);
    }

    public void writeTo(OutputStream out) throws IOException {
        try {
            store.store(out, password);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
