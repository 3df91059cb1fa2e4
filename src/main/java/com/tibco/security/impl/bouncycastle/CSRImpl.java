/*
 * Builds a fresh key pair and turns it into either a signed PKCS#10 certificate request or a
 * self-signed X.509 v3 certificate. Both public paths call generateKeyPair, which stores the
 * password-shrouded private key and the public key in this object's fields. The getters read those
 * fields afterwards, so they return null until one generate call has succeeded, and each new call
 * replaces the previous pair. Only the RSA and DSA key algorithms are accepted.
 */
package com.tibco.security.impl.bouncycastle;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.DN;
import com.tibco.security.PKFactory;
import com.tibco.security.ShroudedPK;
import com.tibco.security.impl.certs.SecurityConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.harmony.security.pkcs10.CertificationRequest;
import org.apache.harmony.security.pkcs10.CertificationRequestInfo;
import org.apache.harmony.security.x501.Name;
import org.apache.harmony.security.x509.AlgorithmIdentifier;
import org.apache.harmony.security.x509.AlternativeName;
import org.apache.harmony.security.x509.BasicConstraints;
import org.apache.harmony.security.x509.Certificate;
import org.apache.harmony.security.x509.Extension;
import org.apache.harmony.security.x509.Extensions;
import org.apache.harmony.security.x509.GeneralName;
import org.apache.harmony.security.x509.GeneralNames;
import org.apache.harmony.security.x509.KeyUsage;
import org.apache.harmony.security.x509.SubjectKeyIdentifier;
import org.apache.harmony.security.x509.SubjectPublicKeyInfo;
import org.apache.harmony.security.x509.TBSCertificate;
import org.apache.harmony.security.x509.Validity;

public class CSRImpl extends CSR
{

    /**
     * Public key of the most recent generated pair; set only by generateKeyPair.
     */
    private java.security.PublicKey m_publicKey;
    /**
     * Private key of the most recent pair, held only in shrouded form under the caller's password.
     */
    private ShroudedPK privateKey = null;
    private static final long serialVersionUID = 1L;
    // algorithm parameters are a DER-encoded NULL
    private final static AlgorithmIdentifier SHA1withDSA =
        new AlgorithmIdentifier("1.2.840.10040.4.3", new byte[] {5, 0});

    /**
     * SHA-256 with RSA signature identifier, also carrying NULL parameters; used for RSA keys on
     * both paths.
     */
    private final static AlgorithmIdentifier SHA2withRSA =
        new AlgorithmIdentifier("1.2.840.113549.1.1.11", new byte[] {5, 0});

    @Override
    public byte[] generateCSR(char[] password, int keyLength, String algName, DN dn)
        throws AXSecurityException
    {

        // The key pair is generated before the algorithm name is checked below, so an unknown name
        // may already fail here inside generateKeyPair.
        KeyPair keys = generateKeyPair(password, keyLength, algName);
        try {

            // private key must have been picked up as a side effect of generate KeyPair...

            SubjectPublicKeyInfo spki =
                (SubjectPublicKeyInfo) SubjectPublicKeyInfo.ASN1.decode(keys.getPublic()
                    .getEncoded());
            // The subject name is built by reparsing the DN's string form.
            Name name = new Name(dn.toString());
            // Version 0 request with no attributes; the public key info is the one decoded from
            // the generated key's encoding just above.
            CertificationRequestInfo cri = new CertificationRequestInfo(0, name, spki, null);

            AlgorithmIdentifier ai;
            if (algName.equalsIgnoreCase("RSA")) {
                ai = SHA2withRSA;
            } else if (algName.equalsIgnoreCase("DSA")) {
                ai = SHA1withDSA;
            } else {
                throw new AXSecurityException("unrecognized key algorithm: "+algName);
            }

            // The JCA signature engine is looked up by the identifier's algorithm name, and the
            // request info is signed with the matching private key.
            Signature dsg = Signature.getInstance(ai.getAlgorithmName());
            dsg.initSign(keys.getPrivate());
            dsg.update(cri.getEncoded());

            // The request holds the unsigned info, the algorithm identifier and the signature; its
            // DER encoding is the returned byte array.
            CertificationRequest dc =
                new CertificationRequest(cri, ai, dsg.sign());
            return dc.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new AXSecurityException(e);
        } catch (IOException e) {
            throw new AXSecurityException(e);
        } catch (InvalidKeyException e) {
            throw new AXSecurityException(e);
        } catch (SignatureException e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Package-private helper shared by both generate methods; any failure is wrapped in
     * AXSecurityException.
     */
    KeyPair generateKeyPair(char[] password, int keyLength, String algName)
        throws AXSecurityException
    {
        try {
            KeyPairGenerator kpg;
            // The configured key-management provider is tried first.
            String provider=SecurityConfig.getInstance().getJCEProvider(SecurityConfig.KEY_MANAGEMENT);
            try {
                kpg = KeyPairGenerator.getInstance(algName,provider);
            } catch (NoSuchAlgorithmException e) {
                logger.debug("" +provider + "doesn't have " +algName);
                // If that provider lacks the algorithm, any installed provider that offers it is
                // used instead.
                kpg = KeyPairGenerator.getInstance(algName);
            }
            // The key length is passed straight through, for example 2048 for RSA.
            kpg.initialize(keyLength);

            KeyPair keys = kpg.generateKeyPair();

            // keep the private key, shrouded with the given password
            privateKey =
                PKFactory.createShroudedPK(PKFactory.createPK(keys.getPrivate()), password,
                    2);
            // The fields are set only after generation has succeeded, so a failed call leaves the
            // previous pair in place.
            m_publicKey = keys.getPublic();
            return keys;
        } catch (Exception ex) {
            throw new AXSecurityException(ex);
        }
    }

    @Override
    public Cert generateSelfSignedCert(
            char[] password,
            int keyLength,
            String algName,
            DN dn,
            Date notBefore,
            Date notAfter,
            BigInteger certificateSerialNumber)
        throws AXSecurityException
{
        AlgorithmIdentifier sigAlgId;

        // Unlike generateCSR, this method checks the algorithm before generating keys, so an
        // unsupported name fails without replacing the stored pair.
        if (algName.equalsIgnoreCase("RSA")) {
        sigAlgId = SHA2withRSA;
    } else if (algName.equalsIgnoreCase("DSA")) {
        sigAlgId = SHA1withDSA;
    } else {
        throw new AXSecurityException("unrecognized key algorithm: "+algName);
    }
    KeyPair keys = generateKeyPair(password, keyLength, algName);

    try {
        SubjectPublicKeyInfo spki = (SubjectPublicKeyInfo) SubjectPublicKeyInfo.ASN1.decode(keys.getPublic().getEncoded());
        Name name = new Name(dn.toString());

        // The notBefore and notAfter dates are used as given.
        Validity validity = new Validity(notBefore, notAfter);
        List<Extension> extensions = new ArrayList<Extension>();
        // Nine flags cover key-usage bits 0 to 8; bits 4, 7 and 8 stay false.
        boolean[] keyUsage = new boolean[9];

        // 0: digital_signature
        keyUsage[CertUtils.DIGITAL_SIGNATURE] = true;
        // 1: non_repudiation
        keyUsage[CertUtils.NON_REPUDIATION] = true;
        // 2: key_encipherment
        keyUsage[CertUtils.KEY_ENCIPHERMENT] = true;
        // 3: data_encipherment
        keyUsage[CertUtils.DATA_ENCIPHERMENT] = true;
        // 5: key_cert_sign
        keyUsage[CertUtils.KEY_CERT_SIGN] = true;
        // 6: crl_sign
        keyUsage[CertUtils.CRL_SIGN] = true;

        // The key-usage extension is marked critical.
        extensions.add(new Extension("2.5.29.15", true, new KeyUsage(keyUsage)));

        byte[] basicConstraintsData = new byte[2];
        basicConstraintsData[0] = 0x30; // sequence
        basicConstraintsData[1] = 0x00; // sequence is empty

        extensions.add(new Extension("2.5.29.19", false,
            new BasicConstraints(basicConstraintsData)));

        // A subject alternative name extension is added only when the DN carries an email
        // attribute.
        String emailAddress = dn.getAttributeValue(DN.EMAIL);
        if (emailAddress != null) {
            GeneralNames altNames = new GeneralNames();
            // tag 1: rfc822Name
            GeneralName san = new GeneralName(GeneralName.RFC822_NAME, emailAddress);
            
            altNames.addName(san);
            AlternativeName derAltNames = new AlternativeName(true, altNames);
            extensions.add(new Extension("2.5.29.17", false, derAltNames));
        }

        // subject key identifier: SHA-1 digest of the public key bits
        MessageDigest sha1Digest = MessageDigest.getInstance("SHA");
        sha1Digest.reset();
        // The digest covers only the public key bit string inside the key info, not its algorithm
        // identifier.
        byte[] digest1 = sha1Digest.digest(spki.getSubjectPublicKey());
        extensions.add(new Extension("2.5.29.14", false, new SubjectKeyIdentifier(digest1)));

        // The extension order is key usage, basic constraints, the optional alternative name, then
        // the key identifier.
        Extensions derExtensions = new Extensions(extensions);

        // Generate TBSCertificate (version value 2 means v3)...
        TBSCertificate tbsCert = new TBSCertificate(
            2, certificateSerialNumber, sigAlgId, name, validity, name, spki, null, null,
            derExtensions);

        // ...and sign it
        Signature dsg = Signature.getInstance(sigAlgId.getAlgorithm());
        // The same name serves as issuer and subject, and the certificate is signed with the
        // pair's own private key, which makes it self-signed.
        dsg.initSign(keys.getPrivate());
        dsg.update(tbsCert.getEncoded());
        byte[] signature = dsg.sign();

        // Generate Certificate
        Certificate cert = new Certificate(tbsCert, sigAlgId, signature);
        // The DER bytes are parsed back through the standard certificate factory to obtain an
        // X509Certificate for CertImpl.
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));

        return new CertImpl(c);
    } catch (Exception ex) {
        throw new AXSecurityException(ex);
    }
}



    /**
     * Null until a generate call has succeeded.
     */
    @Override
    public ShroudedPK getPrivateKey()
    {
        return privateKey;
    }
    @Override
    public PublicKey getPublicKey()
    {
        return m_publicKey;
    }

}
