// Stand-in for the Entrust toolkit's com.entrust.toolkit.User, written from its caller
// (impl/entrust61/EntrustIdentity): a login to an Entrust profile, giving its signing key and
// verification certificate, its decryption key and encryption certificate, and its CA chain. The
// profile format is proprietary: the stand-in reads the profile as a PKCS#12 key store (JDK), in
// which a key whose certificate allows digital signatures is the signing key and one whose
// certificate allows key or data encipherment is the decryption key (one key may be both).
package com.entrust.toolkit;

import com.entrust.toolkit.credentials.CredentialReader;
import com.entrust.toolkit.credentials.PKCS12Writer;
import com.entrust.toolkit.exceptions.UserBadPasswordException;
import com.entrust.toolkit.exceptions.UserException;
import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.exceptions.UserNotLoggedInException;
import com.entrust.toolkit.util.SecureStringBuffer;

import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class User {
    private char[] password;
    private PrivateKey signingKey;
    private PrivateKey decryptionKey;
    private X509Certificate verificationCert;
    private X509Certificate encryptionCert;
    private X509Certificate[] caChain;
    private PKCS12Writer writer;

    /**
     * @throws UserBadPasswordException when the password does not open the profile
     * @throws GeneralSecurityException when a key or certificate of the profile cannot be read
     */
    public void login(CredentialReader reader, SecureStringBuffer pwd) throws UserException, GeneralSecurityException {
        char[] pw = pwd.toCharArray();
        KeyStore profile = KeyStore.getInstance("PKCS12");
        try {
            profile.load(reader.getInputStream(), pw);
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException)
                throw new UserBadPasswordException("the password does not open the profile", e);
            throw new UserFatalException("cannot read the profile: " + e.getMessage(), e);
        }
        List<X509Certificate> cas = new ArrayList<X509Certificate>();
        for (String alias : Collections.list(profile.aliases())) {
            Certificate[] chain = profile.getCertificateChain(alias);
            if (chain == null) continue;
            X509Certificate cert = new X509Certificate(chain[0].getEncoded());
            PrivateKey key = (PrivateKey) profile.getKey(alias, pw);
            boolean[] usage = cert.getKeyUsage();
            if (usage == null || usage[0]) {
                signingKey = key;
                verificationCert = cert;
            }
            if (usage == null || usage[2] || usage[3]) {
                decryptionKey = key;
                encryptionCert = cert;
            }
            for (int i = 1; i < chain.length; i++) {
                X509Certificate ca = new X509Certificate(chain[i].getEncoded());
                if (!cas.contains(ca)) cas.add(ca);
            }
        }
        if (signingKey == null && decryptionKey == null)
            throw new UserFatalException("the profile holds no key", null);
        caChain = cas.toArray(new X509Certificate[0]);
        password = pw;
    }

    private void checkLoggedIn() throws UserNotLoggedInException {
        if (password == null)
            throw new UserNotLoggedInException("not logged in", null);
    }

    public X509Certificate[] getCaCertificateChain() throws UserNotLoggedInException {
        checkLoggedIn();
        return caChain;
    }

    public X509Certificate getVerificationCertificate() throws UserNotLoggedInException {
        checkLoggedIn();
        return verificationCert;
    }

    public X509Certificate getEncryptionCertificate() throws UserNotLoggedInException {
        checkLoggedIn();
        return encryptionCert;
    }

    public PrivateKey getSigningKey() throws UserNotLoggedInException {
        checkLoggedIn();
        return signingKey;
    }

    public PrivateKey getDecryptionKey() throws UserNotLoggedInException {
        checkLoggedIn();
        return decryptionKey;
    }

    /** Sets where write and changePassword write the profile. */
    public void setCredentialWriter(PKCS12Writer writer) {
        this.writer = writer;
    }

    /** Changes the profile's password and writes the profile to the credential writer. */
    public void changePassword(SecureStringBuffer oldPassword, SecureStringBuffer newPassword)
            throws UserNotLoggedInException, UserBadPasswordException, UserFatalException {
        checkLoggedIn();
        if (!Arrays.equals(oldPassword.toCharArray(), password))
            throw new UserBadPasswordException("the old password is wrong", null);
        password = newPassword.toCharArray();
        write();
    }

    /** Writes the profile, protected by its password, to the credential writer. */
    public void write() throws UserNotLoggedInException, UserFatalException {
        checkLoggedIn();
        if (writer == null)
            throw new UserFatalException("no credential writer is set", null);
        List<KeyBag> keys = new ArrayList<KeyBag>();
        List<CertificateBag> certs = new ArrayList<CertificateBag>();
        if (signingKey != null) {
            keys.add(new KeyBag(signingKey, "signing", new byte[] { 1 }));
            certs.add(new CertificateBag(verificationCert, null, new byte[] { 1 }));
        }
        if (decryptionKey != null && decryptionKey != signingKey) {
            keys.add(new KeyBag(decryptionKey, "encryption", new byte[] { 2 }));
            certs.add(new CertificateBag(encryptionCert, null, new byte[] { 2 }));
        }
        for (X509Certificate ca : caChain)
            certs.add(new CertificateBag(ca, null, null));
        writer.write(keys.toArray(new KeyBag[0]), certs.toArray(new CertificateBag[0]), password);
    }

    public void logout() throws UserNotLoggedInException {
        checkLoggedIn();
        Arrays.fill(password, '\0');
        password = null;
        signingKey = decryptionKey = null;
        verificationCert = encryptionCert = null;
        caChain = null;
    }
}
