/*
 * Loads a signing and an encryption key, each with its certificate chain, from a JKS or JCEKS
 * keystore, a PKCS12 stream, an Entrust profile login, or a key and chain given directly, for the
 * Identity getters. addKeyChain assigns PKCS12 keys to roles, and a chain stored by the init
 * overload taking a Cert array makes the stream and keystore paths verify loaded chains against
 * it. Profile logins are counted per certificate fingerprint in the static loginSessions table,
 * which finalize decrements before logging out. writeKeyData writes the material back as the
 * profile or a new PKCS12 file.
 */
package com.tibco.security.impl.entrust61;

import com.entrust.toolkit.User;
import com.entrust.toolkit.credentials.PKCS12Writer;
import com.entrust.toolkit.credentials.StreamProfileReader;
import com.entrust.toolkit.exceptions.UserBadPasswordException;
import com.entrust.toolkit.exceptions.UserException;
import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.exceptions.UserNotLoggedInException;
import com.entrust.toolkit.util.SecureStringBuffer;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.impl.certs.BaseIdentity;
import com.tibco.security.impl.util.Debugger;
import com.tibco.security.util.TibcryptUtil;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.AuthenticatedSafe;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs12.PKCS8ShroudedKeyBag;
import iaik.pkcs.pkcs12.SafeBag;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class EntrustIdentity extends BaseIdentity implements Identity {
    /**
     * Copy of the password given to init, returned by getPassword and wiped in finalize.
     */
    private char[] password;
    private String alias;
    /**
     * In every chain, index 0 is taken as the certificate that goes with the key, by addKeyChain,
     * the getters, writeKeyData and finalize.
     */
    Cert[] signingCertChain;
    PK signingKey;
    Cert[] encryptionCertChain;
    PK encryptionKey;
    private SecureStringBuffer passwordCache;
    /**
     * Set only by the init overload that takes a Cert array; while set, addKeyChain and
     * init(KeyStore, char[], String) verify loaded chains against it, and it stays set for later
     * init calls on this instance.
     */
    private Cert[] inputCertChain;
    /**
     * Set only by the Entrust branch of init; when non-null, writeKeyData writes through the
     * profile and finalize handles logout.
     */
    User user;
    /**
     * Current profile password; writeKeyData compares the export password with it and replaces it
     * after writing.
     */
    SecureStringBuffer passwordBuffer;
    private static final boolean dosuper = true;
    /**
     * Shared by all instances: maps a certificate fingerprint to how many identities are logged in
     * with it, so finalize logs out only when the last of them goes.
     */
    static Hashtable<FingerprintKey, RefCount> loginSessions = new Hashtable<FingerprintKey, RefCount>();

    /**
     * Wraps a fingerprint so that byte content, not array identity, decides equality and hashing
     * as a loginSessions key.
     */
    class FingerprintKey {
        final byte[] fingerprint;
        final int fingerprintHash;

        /**
         * The cast requires an IAIK certificate. The hash is computed once with the same 31-based
         * fold as Arrays.hashCode: for fingerprint bytes {1, 2}, hash = 31*(31*1+1)+2 = 994.
         */
        public FingerprintKey(java.security.cert.X509Certificate cert) {
            this.fingerprint = ((X509Certificate) cert).getFingerprint();
            int hash=1;
            for (int i = 0; i < this.fingerprint.length; i++)
                hash = 31*hash + this.fingerprint[i];
            this.fingerprintHash=hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof FingerprintKey)) return false;
            final FingerprintKey other = (FingerprintKey) obj;
            // Arrays of different lengths can't match, and the check also keeps the loop below
            // within other's bounds.
            if (other.fingerprint.length != fingerprint.length) return false;
            for (int i = 0; i < fingerprint.length; i++) {
                if (fingerprint[i] != other.fingerprint[i]) return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return fingerprintHash;
        }
    }

    /**
     * Starts at 1 because an entry is created on the first login for a fingerprint.
     */
    class RefCount {
        public int count = 1;

        public RefCount() {}
    }

    public EntrustIdentity() {
        user = null;
        signingCertChain = null;
        encryptionCertChain = null;
        signingKey = null;
        encryptionKey = null;
        inputCertChain = null;
    }

    /**
     * Assigns a key and its chain to signing, encryption or both, by the usage of the chain's
     * first certificate; a certificate with neither usage stores nothing, and a later call with
     * the same usage overwrites the earlier pair. The chain must have at least one element. With
     * an input chain set, the loaded chain's first certificate is verified against it first, and
     * any failure becomes an AXSecurityException naming both subjects.
     */
    void addKeyChain(Cert[] chain, PK key) throws AXSecurityException {
        if (inputCertChain != null) {
            System.out.println("input cert chain");
            Debugger.printCertChain(inputCertChain);
            System.out.println("cert chain from key store");
            Debugger.printCertChain(chain);
            Cert[] verifiedCertChain = null;
            try {
                // The checks below file the verified chain and the key by the certificate's usage.
                verifiedCertChain = CertUtils.insertAndVerifyChain(chain[0], inputCertChain);
            } catch (Exception e) {
                throw new AXSecurityException("The certificate chain mismatch. The inputted chain for [" + inputCertChain[0].getSubjectDN().toString() + "] is not for the private key of [" + chain[0].getSubjectDN().toString() + "] " + "or cert verification error", e);
            }
            if (hasDigitalSignatureUsage(chain[0])) {
                signingCertChain = verifiedCertChain;
                signingKey = key;
            }
            if (isEncryptionCert(chain[0])) {
                encryptionCertChain = verifiedCertChain;
                encryptionKey = key;
            }
        } else {
            if (hasDigitalSignatureUsage(chain[0])) {
                signingKey = key;
                signingCertChain = chain;
            }
            if (isEncryptionCert(chain[0])) {
                encryptionKey = key;
                encryptionCertChain = chain;
            }
        }
    }

    /**
     * Dispatches on fmt: JKS and JCEKS must match exactly and go through a loaded KeyStore; PKCS12
     * and Entrust match in any case; any other name throws AXSecurityException. fmt must be
     * non-null.
     */
    @Override
    public void init(InputStream is, String fmt, char[] pwd) throws AXSecurityException, IOException {
        type = fmt;
        // Cloned so the wipe in finalize never touches the caller's array, and later changes by
        // the caller don't reach this identity.
        password = pwd == null ? null : pwd.clone();
        BufferedInputStream bis = new BufferedInputStream(is);
        if (fmt.equals("JKS") || fmt.equals("JCEKS")) {
            KeyStore ks=null;
            try {
                ks = KeyStore.getInstance(fmt);
                ks.load(is, pwd);
            }
            catch (Exception e) {
                throw new AXSecurityException(e);
            }

            // Passes on to init(KeyStore, char[]), which resets type to null after it was set to
            // the format name above.
            init(ks, pwd);
        } else if (fmt.equalsIgnoreCase("PKCS12")) {
            AuthenticatedSafe[] safes = null;
            try {
                PKCS12 pfx = new PKCS12(bis);
                pfx.decrypt(pwd);
                safes = pfx.getAuthenticatedSafes();
                // Keys and certificates are paired by their bag's local key ID, turned into a
                // String in the same way on both sides so equal IDs give equal map keys; keys
                // collects every shrouded key, with or without an ID.
                HashMap keychains = new HashMap();
                HashMap certchains = new HashMap();
                // Pool holding every certificate in the file; it is used to sort or complete
                // chains.
                TrustedCerts certs = TrustedCertsFactory.createTrustedCerts(new Cert[0]);
                List keys = new ArrayList();
                // Holds the last shrouded key found without a local key ID.
                PrivateKey singleKey=null;
                for (int i = 0; i < safes.length; i++) {
                    SafeBag[] bags = safes[i].getSafeBags();
                    for (int j = 0; j < bags.length; j++) {
                        if (bags[j] instanceof PKCS8ShroudedKeyBag) {
                            KeyBag keyBag = (KeyBag)bags[j];
                            byte[] keyID = keyBag.getLocalKeyID();
                            if (keyID != null)
                                keychains.put(new String(keyID), PKFactory.createPK(keyBag.getPrivateKey()));
                            else
                                singleKey=keyBag.getPrivateKey();
                            keys.add(PKFactory.createPK(keyBag.getPrivateKey()));
                        }
                    }
                }
                CertificateBag[] bags = pfx.getCertificateBags();
                for (int i = 0; i < bags.length; i++) {
                    CertificateBag certBag = bags[i];
                    byte[] keyID = certBag.getLocalKeyID();
                    Cert cert = CertFactory.createCert(certBag.getCertificate());
                    if (keyID != null) {
                        certchains.put(new String(keyID), cert);
                    }
                    certs.addCertificate(cert);
                }
                // Falls back to the unshrouded key bag only when no shrouded key was found.
                if (keys.size() == 0) {
                    KeyBag keyBag = pfx.getKeyBag();
                    if (keyBag != null) {
                        keys.add(PKFactory.createPK(keyBag.getPrivateKey()));
                    }
                }
                // With exactly one key, every certificate in the file is sorted into a single
                // chain for it, and the ID pairing below is skipped.
                if (keys.size() == 1) {
                    Cert[] certList=CertUtils.sortCerts(certs.getCertificateList());
                    addKeyChain(certList, (PK)keys.get(0));
                    return;
                }
                String key;
                // With zero or several keys, each certificate that carries a local key ID is
                // completed into a chain from the pool and paired with the key of the same ID.
                for (Iterator it = certchains.keySet().iterator(); it.hasNext(); ) {
                    key = (String)it.next();
                    Cert c = (Cert)certchains.get(key);
                    Cert[] completeChain=CertUtils.completeChain(c, certs, true);
                    addKeyChain(completeChain, (PK)keychains.get(key));
                }
                // A key without an ID is paired with the first pool certificate whose basic
                // constraints value is 0 and that isn't already the first certificate of a stored
                // chain; the break limits it to one certificate.
                if (singleKey!=null) {
                    Iterator itcert=certs.getCertificates(null);
                    while (itcert.hasNext()) {
                        Cert c=(Cert)itcert.next();
                        iaik.x509.X509Certificate x509=(iaik.x509.X509Certificate)c.getContents();
                        if (x509.getBasicConstraints()==0) {
                            if (encryptionCertChain!=null && encryptionCertChain[0].equals(c)) continue;
                            if (signingCertChain!=null && signingCertChain[0].equals(c)) continue;
                            Cert[] completeChain=CertUtils.completeChain(c, certs, true);
                            addKeyChain(completeChain, PKFactory.createPK(singleKey));
                            break;
                        }
                    }
                }
            } catch (PKCSParsingException e) {
                throw new AXSecurityException(e);
            } catch (PKCSException e) {
                throw new AXSecurityException(e);
            }
        } else if (fmt.equalsIgnoreCase("Entrust")) {
            // Logs in with the profile read from the stream and the password. The signing chain is
            // the CA chain plus the verification certificate, and the encryption chain is the CA
            // chain plus the encryption certificate, each sorted.
            StreamProfileReader spr = new StreamProfileReader(bis);
            StringBuffer sb = new StringBuffer();
            sb.append(password);
            passwordBuffer = new SecureStringBuffer(sb);
            try {
                user = new User();
                user.login(spr, passwordBuffer);
                X509Certificate[] chain = user.getCaCertificateChain();
                X509Certificate verificationCert = user.getVerificationCertificate();
                if (verificationCert != null) {
                    Cert[] trustedCerts = new Cert[chain.length + 1];
                    for (int j = 0; j < chain.length; j++)
                        trustedCerts[j] = new CertImpl(chain[j]);
                    trustedCerts[chain.length] = new CertImpl(verificationCert);
                    signingCertChain = CertUtils.sortCerts(trustedCerts);
                    // Counts this login under the verification certificate's fingerprint; finalize
                    // undoes the count.
                    RefCount refCount= loginSessions.get(new FingerprintKey(verificationCert));
                    if (refCount!=null) refCount.count++;
                    else loginSessions.put(new FingerprintKey(verificationCert), new RefCount());
                }
                X509Certificate encryptionCert = user.getEncryptionCertificate();
                if (encryptionCert != null) {
                    Cert[] trustedCerts = new Cert[chain.length + 1];
                    for (int j = 0; j < chain.length; j++)
                        trustedCerts[j] = new CertImpl(chain[j]);
                    trustedCerts[chain.length] = new CertImpl(encryptionCert);
                    encryptionCertChain = CertUtils.sortCerts(trustedCerts);
                }
                // The keys come from the logged-in user whether or not a matching certificate was
                // found above.
                signingKey = PKFactory.createPK(user.getSigningKey());
                encryptionKey = PKFactory.createPK(user.getDecryptionKey());
            } catch (UserException ue) {
                throw new AXSecurityException(ue);
            } catch (GeneralSecurityException gse) {
                throw new AXSecurityException(gse);
            }
        } else {
            throw new AXSecurityException("unsupported format: " + fmt);
        }
    }

    /**
     * Sorts and stores the caller's chain before loading, so that the keystore and PKCS12 paths
     * check what they load against it.
     */
    @Override
    public void init(InputStream is, String fmt, char[] pwd, Cert[] cert) throws AXSecurityException, IOException {
        if (cert == null)
            throw new AXSecurityException("null cert chain array found.");
        inputCertChain = CertUtils.sortCerts(cert);
        init(is, fmt, pwd);
    }

    /**
     * Takes keys and chains from extractKeyMaterial. When an input chain was given, each non-null
     * chain is then replaced by one built by verifying its first certificate against the input
     * chain, and a failure names both subjects.
     */
    @Override
    public void init(KeyStore kstore, char[] pwd, String ckeyAlias) throws AXSecurityException {
        this.type = null;
        this.password = pwd == null ? null : pwd.clone();
        StringBuffer sb = new StringBuffer();
        sb.append(password);
        this.alias = ckeyAlias;
        BaseIdentity.KeyMaterial km = extractKeyMaterial(kstore, pwd, ckeyAlias);
        signingCertChain = km.signingCerts;
        signingKey = km.signingKey;
        encryptionCertChain = km.encryptionCerts;
        encryptionKey = km.encryptionKey;
        if (inputCertChain != null) {
            if (signingCertChain != null)
                try {
                    signingCertChain = CertUtils.insertAndVerifyChain(km.signingCerts[0], inputCertChain);
                } catch (Exception error) {
                    throw new AXSecurityException("The signing certificate chain mismatch. The inputted chain for [" + inputCertChain[0].getSubjectDN().toString() + "] is not for the private key of [" + km.signingCerts[0].getSubjectDN().toString() + "] " + "or cert verification error", error);
                }
            if (encryptionCertChain != null)
                try {
                    encryptionCertChain = CertUtils.insertAndVerifyChain(km.encryptionCerts[0], inputCertChain);
                } catch (Exception error) {
                    throw new AXSecurityException("The encryption certificate chain mismatch. The inputted chain for [" + inputCertChain[0].getSubjectDN().toString() + "] is not for the private key of [" + km.encryptionCerts[0].getSubjectDN().toString() + "] " + "or cert verification error", error);
                }
        }
    }

    @Override
    public void init(KeyStore kstore, char[] pwd) throws AXSecurityException {
        init(kstore, pwd, null);
    }

    /**
     * A null chain makes the key both signing and encryption key, with null chains. Otherwise the
     * first certificate of the sorted chain decides which role or roles get the key and chain, and
     * since both chains are cleared first, a role the certificate doesn't fit ends with a null
     * chain.
     */
    @Override
    public void init(PK key, char[] pwd, Cert[] chain, String aalias) throws AXSecurityException {
        encryptionCertChain = null;
        signingCertChain = null;
        if (chain != null)
            chain = CertUtils.sortCerts(chain);
        if (chain == null || hasDigitalSignatureUsage(chain[0])) {
            signingCertChain = chain;
            signingKey = key;
        }
        if (chain == null || isEncryptionCert(chain[0])) {
            encryptionCertChain = chain;
            encryptionKey = key;
        }
        this.password = pwd == null ? null : pwd.clone();
        StringBuffer sb = new StringBuffer();
        sb.append(password);
        this.passwordBuffer = new SecureStringBuffer(sb);
    }

    /**
     * A logged-in profile is written through the toolkit with pwd as its password. Otherwise the
     * stored keys and chains are packed into a new PKCS12 file encrypted with pwd and written to
     * os.
     */
    @Override
    public void writeKeyData(OutputStream os, char[] pwd) throws IOException, AXSecurityException {
        try {
            if (user != null) {
                ByteArrayOutputStream bos = null;
                PKCS12Writer profileWriter = new PKCS12Writer(new BufferedOutputStream(os), 2, 2000);
                StringBuffer sb = new StringBuffer();
                sb.append(pwd);
                SecureStringBuffer pass = new SecureStringBuffer(sb);
                // Keeps a copy of the export password text, the profile's password once written,
                // so passwordBuffer can be set to it after changePassword.
                StringBuffer sb2 = new StringBuffer(pass.getStringBuffer());
                bos = new ByteArrayOutputStream();
                // The password change goes to a writer over an in-memory buffer that is never
                // read, so only the later write reaches os.
                PKCS12Writer discardWriter = new PKCS12Writer(bos, 2, 2000);
                user.setCredentialWriter(discardWriter);
                // Changes the password only when pwd differs from the profile's current password.
                if (!Arrays.equals(passwordBuffer.toCharArray(), pwd)) {
                    user.changePassword(passwordBuffer, pass);
                }
                user.setCredentialWriter(profileWriter);
                user.write();
                passwordBuffer = new SecureStringBuffer(sb2);
            } else {
                ArrayList certs = new ArrayList();
                ArrayList keys = new ArrayList();
                // Local key IDs are the 4-byte values {0,0,0,1} for the signing pair and {0,0,0,2}
                // for the encryption pair; only index 0 of each chain carries the ID, linking that
                // certificate to its key.
                byte[] id1 = new byte[4];
                id1[3] = 1;
                byte[] localKeyID = id1;
                int i;
                if (signingCertChain != null) {
                    i = 0;
                    for (; i < signingCertChain.length; i++)
                        certs.add(new CertificateBag((X509Certificate)signingCertChain[i].getContents(), null, (i == 0) ? localKeyID : null));
                    keys.add(new KeyBag(signingKey.getPrivateKey(), null, localKeyID));
                }
                byte[] id2 = new byte[4];
                id2[3] = 2;
                localKeyID = id2;
                // The reference check skips the encryption pair when both roles share one chain
                // array, as init(PK, ...) and addKeyChain leave them for a certificate with both
                // usages, so the pair isn't written twice.
                if (encryptionCertChain != null && encryptionCertChain != signingCertChain) {
                    i = 0;
                    for (; i < encryptionCertChain.length; i++)
                        certs.add(new CertificateBag((X509Certificate)encryptionCertChain[i].getContents(), null, (i == 0) ? localKeyID : null));
                    keys.add(new KeyBag(encryptionKey.getPrivateKey(), null, localKeyID));
                }
                try {
                    PKCS12 pfx = new PKCS12((KeyBag[])keys.toArray(new KeyBag[keys.size()]), (CertificateBag[])certs.toArray(new CertificateBag[certs.size()]), 2000);
                    pfx.encrypt(pwd);
                    pfx.writeTo(os);
                } catch (PKCSException pe) {
                    throw new AXSecurityException(pe);
                }
            }
        } catch (UserFatalException ue) {
            throw new AXSecurityException(ue);
        } catch (UserNotLoggedInException une) {
            throw new AXSecurityException(une);
        } catch (UserBadPasswordException ub) {
            throw new AXSecurityException(ub);
        }
    }

    @Override
    public char[] getPassword() {
        return this.password;
    }

    @Override
    public void dispose() {}

    /**
     * Prefers the encryption key's contents when it is an RSA key, else the signing key's; any
     * exception, such as both keys being null, yields null.
     */
    @Override
    public Object getSSLIdentity() {
        try {
            return (encryptionKey != null && encryptionKey.getPrivateKey().getAlgorithm().toUpperCase().equals("RSA")) ? encryptionKey.getContents() : signingKey.getContents();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public Object getSSLSigningIdentity() {
        try {
            return signingKey.getContents();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * With no signing key, this throws when the inherited keyStore is set, and otherwise logs and
     * returns null.
     */
    @Override
    public PK getSigningKey() throws AXSecurityException {
        if (signingKey == null)
            if (keyStore != null)
                throw new AXSecurityException("no signing key is available");
            else {
                log.debug("Deprecated API Usage: using unintialized Identity?!");
                return null;
            }
        return signingKey;
    }

    @Override
    public PK getEncryptionKey() throws AXSecurityException {
        if (encryptionKey == null) {
            if (keyStore != null)
                throw new AXSecurityException("no encryption key is available");
            else {
                log.debug("Deprecated API Usage: using unintialized Identity?!");
                return null;
            }
        }
        return encryptionKey;
    }

    /**
     * When the chain is missing and no keyStore is set, this returns an empty array rather than
     * null.
     */
    @Override
    public Cert[] getSigningCertChain() throws AXSecurityException {
        if (signingCertChain == null)
            if (keyStore != null)
                throw new AXSecurityException("no certificate suitable for signing is available");
            else {
                log.debug("Deprecated API Usage: using unintialized Identity?!");
                return new Cert[0];
            }
        return signingCertChain;
    }

    /**
     * Unlike getSigningCertChain, this throws whenever the chain is missing, whatever keyStore
     * holds.
     */
    @Override
    public Cert getSigningCertificate() throws AXSecurityException {
        if (signingCertChain == null)
            throw new AXSecurityException("no certificate suitable for signing is available");
        return signingCertChain[0];
    }

    @Override
    public Cert getEncryptionCertificate() throws AXSecurityException {
        if (encryptionCertChain == null)
            throw new AXSecurityException("no certificate suitable for encryption is available");
        return encryptionCertChain[0];
    }

    @Override
    public Cert[] getEncryptionCertChain() throws AXSecurityException {
        if (encryptionCertChain == null)
            throw new AXSecurityException("no certificate suitable for encryption is available");
        return encryptionCertChain;
    }

    @Override
    public Enumeration<String> getAliases() throws AXSecurityException {
        if (keyStore == null)
            throw new AXSecurityException("Null Key Store found!");
        try {
            return keyStore.aliases();
        } catch (KeyStoreException e) {
            throw new AXSecurityException("Java Keystore Exception", e);
        }
    }

    /**
     * Without a keystore the alias is ignored and the signing chain is returned as java.security
     * certificates.
     */
    @Override
    public Certificate[] getCertChain(String alias) throws AXSecurityException {
        if (keyStore == null) {
            Cert[] chain = getSigningCertChain();
            Certificate[] result = new Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                result[i] = chain[i].getCertificate();
            }
            return result;
        } else {
            try {
                return keyStore.getCertificateChain(alias);
            } catch (KeyStoreException e) {
                throw new AXSecurityException("Java Keystore Exception", e);
            }
        }
    }

    /**
     * Without a keystore the alias is ignored and the encryption certificate, not the signing one,
     * is returned.
     */
    @Override
    public Certificate getCertificate(String alias) throws AXSecurityException {
        if (keyStore == null) {
            return getEncryptionCertificate().getCertificate();
        } else {
            try {
                return keyStore.getCertificate(alias);
            } catch (KeyStoreException e) {
                throw new AXSecurityException("Java Keystore Exception", e);
            }
        }
    }

    /**
     * Releases the profile login. The signing certificate's fingerprint finds the shared count,
     * which is decremented; logout happens when no entry exists or the count reaches 0, and then
     * the entry is removed. For example, two identities logged in with one profile give count 2:
     * the first finalize leaves 1 without logging out, and the second logs out and removes the
     * entry.
     */
    @Override
    public void finalize() throws Throwable {
        if (user != null) {
            try {
                Cert cert = getSigningCertificate();
                if (cert == null) user.logout();
                else {
                    RefCount rcount=loginSessions.get(new FingerprintKey(cert.getCertificate()));
                    if (rcount==null) user.logout();
                    else {
                        rcount.count--;
                        if (rcount.count==0) {
                            user.logout();
                            loginSessions.remove(new FingerprintKey(cert.getCertificate()));
                        }
                    }
                }
            } catch (UserNotLoggedInException e) {}
        }
        // Drops the references to keys and chains so they can be collected.
        encryptionCertChain = null;
        signingCertChain = null;
        encryptionKey = null;
        signingKey = null;
        inputCertChain = null;
        // Wipes the identity's own copy of the password.
        TibcryptUtil.wipe(password);
        if (dosuper) {
            super.finalize();
        }
    }
}
