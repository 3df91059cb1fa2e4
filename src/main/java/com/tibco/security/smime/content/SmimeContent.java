/*
 * Wraps MIME content for S/MIME: the compressing setContent overloads zlib-compress the input into
 * an SMIMECompressed part, sign turns that compressed part into an SMIMESigned object, and output,
 * getDataHandler and the other getters read that signed result back. Received messages take a
 * separate path: setContent(Object) stores a body part or multipart, and verify parses it into the
 * same signed field before checking signers. State is shared through the compressed, signed and
 * contentPart fields, so call order matters. A compressing setContent must come before sign,
 * setDataHandler, setText or write, and sign, verify or setContent(SMIMESigned) must come before
 * anything that reads signed output. Signer generation and verification name the BCFIPS provider.
 */
package com.tibco.security.smime.content;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.excp.KeyUsageMismatchException;
import com.tibco.security.smime.CompressAndSignedContent;
import com.tibco.security.smime.SMIMEConstants;
import com.tibco.security.smime.SignedContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.crypto.Cipher;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEStreamingProcessor;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

public class SmimeContent implements CompressAndSignedContent, SignedContent, SMIMEStreamingProcessor {

    /**
     * Created once per instance, so the transfer encoding set earlier and every signer and
     * certificate store added by sign stay on it for later sign calls.
     */
    private SMIMESignedGenerator signedGenerator = new SMIMESignedGenerator();
    /**
     * Set by the compressing setContent overloads or by setContent(SMIMECompressed); sign,
     * setDataHandler, setText, write and getVendorCompressedObject dereference it and throw
     * NullPointerException while it is unset.
     */
    private SMIMECompressed compressed;
    /**
     * Set by sign, by either verify, or by setContent(SMIMESigned); every method that returns or
     * writes signed output reads it.
     */
    private SMIMESigned signed;

    /**
     * Received part, set only by setContent(Object) for a MimeBodyPart or MimeMultipart; verify
     * parses it and setContentContentHeaders edits it.
     */
    private MimeBodyPart contentPart;

    /**
     * Compared with SMIMEConstants.IMPLICIT in sign to choose an encapsulated or a detached
     * signature.
     */
    private int signingMode;

    /**
     * Filled by sign from the identity's chain; element 0 is the certificate whose key usage is
     * checked.
     */
    private X509Certificate[] signingCertChain;

    public SmimeContent(int signingMode) throws AXSecurityException {
        init(signingMode);
    }

    /****** DIRECT OVERRIDES / IMPLEMENTATIONS *************/

    @Override
    public void init(int signingMode) throws AXSecurityException {
        // Only the mode changes; compressed, signed and contentPart keep any values from earlier
        // calls.
        this.signingMode = signingMode;
    }

    /******** SET CONTENT OVERRIDES AND IMPL *************/

    @Override
    public void setContent(InputStream is) throws AXSecurityException {
        // The stream is parsed as a complete MIME part, headers included, then compressed; the
        // result replaces any earlier compressed content.
        SMIMECompressedGenerator gen = new SMIMECompressedGenerator();
        try {
            MimeBodyPart plainPart = new MimeBodyPart(is);
            MimeBodyPart compressedPart = gen.generate(plainPart, new ZlibCompressor());
            compressed = new SMIMECompressed(compressedPart);
        } catch (SMIMEException | MessagingException | CMSException e) {
            throw new AXSecurityException(e);
        }
    }

    @Override
    public void setContent(InputStream is, java.lang.String encoding, java.lang.String contentType)
            throws AXSecurityException {
        SMIMECompressedGenerator gen = new SMIMECompressedGenerator();
        try {
            // Unlike the single-argument overload, the stream becomes the body of a fresh part
            // whose content type is given by the caller.
            MimeBodyPart plainPart = new MimeBodyPart();
            plainPart.setContent(is, contentType);
            MimeBodyPart compressedPart = gen.generate(plainPart, new ZlibCompressor());
            compressed = new SMIMECompressed(compressedPart);
        } catch (SMIMEException | MessagingException | CMSException e) {
            throw new AXSecurityException(e);
        }
    }

    @Override
    public void setContent(Object obj) throws AXSecurityException {
        // Only SMIMECompressed, SMIMESigned, MimeBodyPart and MimeMultipart are stored as given; a
        // plain Multipart is compressed instead. MimeMultipart is tested before Multipart so that
        // it is kept for verify rather than compressed. A null obj matches no branch, and
        // obj.getClass() then throws NullPointerException.
        if (obj instanceof SMIMECompressed) {
            this.compressed = (SMIMECompressed) obj;
        } else if (obj instanceof SMIMESigned) {
            this.signed = (SMIMESigned) obj;
        } else if (obj instanceof MimeBodyPart) {
            this.contentPart = new MimeBodyPart();
            // The caller's own part is kept, not a copy, so later setContentContentHeaders calls
            // change the caller's object.
            this.contentPart = (MimeBodyPart) obj;
        } else if (obj instanceof MimeMultipart) {
            try {
                // The multipart is wrapped in a new body part so that verify can get it back
                // through getContent.
                this.contentPart = new MimeBodyPart();
                this.contentPart.setContent((MimeMultipart) obj);
            } catch (MessagingException e1) {
                throw new AXSecurityException(e1);
            }

        } else if (obj instanceof Multipart) {
            // Other Multipart implementations go through the compressing overload.
            setContent((Multipart) obj);
        } else {
            throw new AXSecurityException("invalid object type: " + obj.getClass().getName());
        }
    }

    @Override
    public void setContent(Object obj, java.lang.String contentType) throws AXSecurityException {
        // Same compression as the other overloads, with obj as the body and contentType as its
        // declared type.
        SMIMECompressedGenerator gen = new SMIMECompressedGenerator();
        try {
            MimeBodyPart plainPart = new MimeBodyPart();
            plainPart.setContent(obj, contentType);
            MimeBodyPart compressedPart = gen.generate(plainPart, new ZlibCompressor());
            compressed = new SMIMECompressed(compressedPart);
        } catch (MessagingException | CMSException | SMIMEException e) {
            throw new AXSecurityException(e);
        }
    }

    @Override
    public void setContent(Multipart mp) throws AXSecurityException {
        SMIMECompressedGenerator gen = new SMIMECompressedGenerator();
        try {
            MimeBodyPart plainPart = new MimeBodyPart();
            plainPart.setContent(mp);
            MimeBodyPart compressedPart = gen.generate(plainPart, new ZlibCompressor());
            compressed = new SMIMECompressed(compressedPart);
        } catch (MessagingException | SMIMEException | CMSException e) {
            throw new AXSecurityException(e);
        }
    }

    @Override
    public void setContentContentTransferEncoding(java.lang.String encoding) {
        // Stored on the shared generator, so it affects only signatures made by a sign call after
        // this one.
        signedGenerator.setContentTransferEncoding(encoding);
    }

    @Override
    public void setDataHandler(DataHandler dataHandler) throws AXSecurityException {
        try {
            // Acts on the part returned by compressed.getCompressedContent(), so a compressing
            // setContent must come first.
            MimeBodyPart dataPart = (MimeBodyPart) compressed.getCompressedContent();
            dataPart.setDataHandler(dataHandler);
        } catch (MessagingException e) {
            throw new AXSecurityException("Data Handler has problem: " + e.getMessage(), e);
        }
    }

    @Override
    public void setText(java.lang.String text) throws AXSecurityException {
        try {
            // Same target part as setDataHandler, with its content replaced by the text.
            MimeBodyPart dataPart = (MimeBodyPart) compressed.getCompressedContent();
            dataPart.setText(text);
        } catch (MessagingException e) {
            throw new AXSecurityException("Data Handler has problem: " + e.getMessage(), e);
        }
    }

    /***** SIGN OVERRIDES AND INHERITED IMPL ****************/

    @Override
    public void sign(Identity signingIdentity, java.lang.String signAlgorithm) throws AXSecurityException {
        // A null signing scheme is passed on to the signature-algorithm name lookup.
        sign(signingIdentity, signAlgorithm, null);
    }

    @Override
    public void sign(Identity signingIdentity, java.lang.String signAlgorithm, java.lang.String signingScheme)
            throws AXSecurityException {
        // This local variable shadows the contentPart field, so signing never changes the part
        // that verify and setContentContentHeaders use. It wraps the compressed part and is built
        // before the argument check, so compressed must be set even when the arguments are
        // invalid.
        MimeBodyPart contentPart = new MimeBodyPart();
        try {
            contentPart.setContent(compressed.getCompressedContent(), compressed.getCompressedContent().getContentType());
        } catch (MessagingException e1) {
            throw new AXSecurityException(e1);
        }

        if (signingIdentity != null && signAlgorithm != null) {

            try {
                PrivateKey privateKey = null;

                if (signingIdentity.getSigningKey() == null) {
                    throw new AXSecurityException("null signing key found");
                }

                // Each Cert supplies two forms: getContents fills signingCertChain for the
                // key-usage check, and getCertificate fills certs for the store and the signer
                // certificate.
                Cert[] signingCertsChain = signingIdentity.getSigningCertChain();
                List<X509Certificate> certs = new ArrayList<X509Certificate>();
                signingCertChain = new X509Certificate[signingCertsChain.length];
                for (int i = 0; i < signingCertsChain.length; i++) {
                    signingCertChain[i] = (X509Certificate) signingCertsChain[i].getContents();
                    certs.add(signingCertsChain[i].getCertificate());
                }

                @SuppressWarnings("rawtypes")
                Store store = new JcaCertStore(certs);

                // An empty chain makes index 0 throw ArrayIndexOutOfBoundsException, which the
                // final catch wraps in AXSecurityException.
                if (!CertUtils.canSign(signingCertChain[0])) {
                    throw new KeyUsageMismatchException();
                }

                privateKey = signingIdentity.getSigningKey().getPrivateKey();
                if (privateKey == null) {
                    // Thrown as SMIMEException, so the catch-all below wraps it in
                    // AXSecurityException.
                    throw new SMIMEException("Private key not found");
                }

                // initialization step
                ASN1EncodableVector v = Pkcs7UtilImpl.smimeCapabilities();
                // The signing time is the local clock at this call and is added next to the
                // capabilities as a signed attribute.
                v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));

                // The name is derived from the scheme, the requested algorithm and the key, and is
                // passed to the builder unchanged.
                java.lang.String signingAlgorithm = Pkcs7UtilImpl.signatureAlgorithmName(signingScheme, signAlgorithm,
                        privateKey);
                // certs.get(0) is the signer certificate, the same chain entry that canSign
                // checked.
                SignerInfoGenerator signerInfoGenerator = new JcaSimpleSignerInfoGeneratorBuilder()
                        .setProvider("BCFIPS").setSignedAttributeGenerator(new AttributeTable(v))
                        .build(signingAlgorithm, privateKey, certs.get(0));

                // A second sign call on this instance adds a further signer and certificate set to
                // the shared generator rather than replacing the first.
                signedGenerator.addSignerInfoGenerator(signerInfoGenerator);

                signedGenerator.addCertificates(store);

                // extract step: mode 1 produces an encapsulated (opaque) signature, anything else a detached one
                if (signingMode == SMIMEConstants.IMPLICIT) {
                    MimeBodyPart mp = signedGenerator.generateEncapsulated(contentPart);
                    signed = new SMIMESigned(mp);
                } else {
                    MimeMultipart mm = signedGenerator.generate(contentPart);
                    // The detached form is a multipart holding the content part and a separate
                    // signature part.
                    signed = new SMIMESigned(mm);
                }

            } catch (AXSecurityException e) {
                // AXSecurityExceptions from the checks above pass through unchanged; any other
                // failure, such as from the builder or generator, is wrapped.
                throw e;
            } catch (Exception e) {
                throw new AXSecurityException(e);
            }
        } else {
            throw new AXSecurityException("Got an invalid input parameter, indentity or signAlgorithm is null.");
        }

    }

    /****** GET CONTENT METHOD OVERRIDES AND INHERITED IMPL ********/

    @Override
    public DataHandler getDataHandler() throws AXSecurityException {
        // Needs signed to be set; the handler's MIME type is the signed object's own content type.
        return new DataHandler(getVendorSignedObject(), getContentType());
    }

    @Override
    public java.lang.String getContentType() {
        // Returns null when the signed object is neither form, and also when reading a body part's
        // type fails, after printing the stack trace.
        Object cont = signed.getContentWithSignature();

        java.lang.String ret = null;
        if (cont instanceof MimeMultipart) {
            MimeMultipart mp = (MimeMultipart) cont;
            ret = mp.getContentType();
        } else if (cont instanceof MimeBodyPart) {
            try {
                ret = ((MimeBodyPart) cont).getContentType();
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public Object getContent() throws AXSecurityException {
        try {
            // Unwraps twice, first to the signed body part and then to that part's content; any
            // failure is wrapped.
            return signed.getContent().getContent();
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    @Override
    public Object getVendorSignedObject() {
        // Accepts the same two forms as getContentType; any other type raises ClassCastException
        // naming the class.
        Object cont = signed.getContentWithSignature();
        if (cont instanceof MimeMultipart) {
            return (MimeMultipart) cont;
        } else if (cont instanceof MimeBodyPart) {
            return (MimeBodyPart) cont;
        } else {
            throw new ClassCastException(cont.getClass().toString());
        }
    }

    @Override
    public Object getVendorCompressedObject() {
        return compressed.getCompressedContent();
    }

    /**
     * Implements SMIMEStreamingProcessor. It decompresses the held content with zlib and writes
     * the whole result in one call, so all of the uncompressed data is held in memory.
     */
    public void write(OutputStream out) throws IOException {
        try {
            byte[] data = compressed.getContent(new ZlibExpanderProvider());
            out.write(data);
        } catch (CMSException e) {
            throw new IOException(e);
        }
    }

    /***** VERIFY CONTENT METHOD OVERRIDES AND INHERITED IMPL ********/
    @Override
    public Cert verify() throws AXSecurityException {
        try {
            // contentPart must have been set through setContent(Object). An InputStream body is
            // parsed as the whole part, as in the encapsulated form; a multipart body is parsed as
            // a detached signature.
            Object obj = contentPart.getContent();

            if (obj instanceof InputStream) {
                signed = new SMIMESigned(contentPart);
            } else if (obj instanceof MimeMultipart) {
                MimeMultipart mp = (MimeMultipart) contentPart.getContent();
                signed = new SMIMESigned(mp);
            } else {
                throw new AXSecurityException("Unexpected contents in  " + obj.getClass());
            }

            @SuppressWarnings("rawtypes")
            Store certStore = signed.getCertificates();
            SignerInformationStore signers = signed.getSignerInfos();
            Collection<?> collection = signers.getSigners();
            Iterator<?> it = collection.iterator();

            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                // Only the first certificate matching the signer ID is tried. With no match,
                // certIt.next() throws NoSuchElementException, which reaches the caller unwrapped.
                Collection<X509CertificateHolder> certCollection = certStore.getMatches(signer.getSID());
                Iterator<X509CertificateHolder> certIt = certCollection.iterator();
                X509CertificateHolder certHolder = certIt.next();
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certHolder);
                // Returns on the first signer that verifies, so later signers are not checked. A
                // false result moves on to the next signer.
                if (signer
                        .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BCFIPS").build(cert))) {
                    return CertFactory.createCert(cert);
                }

            }

        } catch (CMSException | CertificateException | OperatorCreationException | MessagingException | IOException
                | SMIMEException e) {
            throw new AXSecurityException(e);
        }
        // Reached when there are no signers or none verifies; callers get null rather than an
        // exception.
        return null;
    }

    @Override
    public void verify(Cert verificationCert) throws AXSecurityException {
        try {
            // Unlike verify(), a body of any other type leaves the earlier signed value in place.
            Object obj = contentPart.getContent();

            if (obj instanceof InputStream) {
                signed = new SMIMESigned(contentPart);
            } else if (obj instanceof MimeMultipart) {
                MimeMultipart mp = (MimeMultipart) contentPart.getContent();
                signed = new SMIMESigned(mp);
            }

            X509Certificate cert = verificationCert.getCertificate();
            // The signer is matched by the certificate's issuer, serial number and subject key
            // identifier, so only a signer that names this certificate is checked.
            JcaSignerId signerId = new JcaSignerId(cert);
            SignerInformationStore signers = signed.getSignerInfos();
            SignerInformation signer = signers.get(signerId);
            // A certificate that did not sign the message finds no signer and fails the same way.
            if (signer == null || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BCFIPS").build(cert))) {
                throw new AXSecurityException("Signature verification failed");
            }

        } catch (CMSException | OperatorCreationException | MessagingException | IOException
                | SMIMEException e) {
            throw new AXSecurityException(e);
        }

    }

    @Override
    public void output(OutputStream out, java.lang.String contentType) throws AXSecurityException, IOException {
        try {
            // An encapsulated signature (mode 1) is a body part, a detached one a multipart.
            Object signedObj = signed.getContentWithSignature();
            if (signedObj instanceof MimeBodyPart)
                ((MimeBodyPart) signedObj).writeTo(out);
            else
                ((MimeMultipart) signedObj).writeTo(out);
        } catch (MessagingException e) {
            throw new AXSecurityException(e);
        }
    }

    @Override
    public Cert[] getCertificates() throws AXSecurityException {
        // Gives one certificate per signer, in signer order: the first store entry that matches
        // each signer ID. Chain certificates that match no signer are left out, and no signers
        // gives an empty array.
        List<Cert> certs = new ArrayList<Cert>();
        try {
            @SuppressWarnings("rawtypes")
            Store certStore = signed.getCertificates();
            SignerInformationStore signers = signed.getSignerInfos();

            Collection<?> c = signers.getSigners();

            for (Iterator<?> it = c.iterator(); it.hasNext();) {
                SignerInformation signer = (SignerInformation) it.next();
                Collection<X509CertificateHolder> certCollection = certStore.getMatches(signer.getSID());

                Iterator<X509CertificateHolder> certIt = certCollection.iterator();
                // When no certificate matches, next() throws NoSuchElementException, which the
                // CertificateException catch does not cover.
                certs.add(CertFactory.createCert(new JcaX509CertificateConverter().setProvider("BCFIPS").getCertificate(certIt.next())));
            }
        } catch (CertificateException e) {
            throw new AXSecurityException(e);
        }

        return certs.toArray(new Cert[0]);
    }

    @Override
    public byte[] getMessageDigest(Cert cert) throws AXSecurityException {
        try {
            X509Certificate x509cert = cert.getCertificate();
            JcaSignerId signerId = new JcaSignerId(x509cert);
            SignerInformationStore signers = signed.getSignerInfos();
            SignerInformation signer = signers.get(signerId);

            // Checked after the lookup, so that an empty signer store and a missing signer give
            // distinct messages.
            if (signers == null || signers.size() == 0) {
                throw new AXSecurityException("No SignerInfos found in signed content");
            }

            if (signer == null) {
                throw new AXSecurityException("Couldn't find SignerInfo in signed content");
            }

            return extractDigest(signer, cert);
        } catch (Exception e) {
            // This catch also wraps the AXSecurityExceptions thrown above, so callers see them as
            // the cause of an outer AXSecurityException.
            throw new AXSecurityException(e);
        }
    }

    byte[] extractDigest(SignerInformation signer, Cert cert) throws AXSecurityException {
        // The digest of the content that verify computed for this signer, not its signature value.
        byte[] digest = signer.getContentDigest();
        if( digest != null ) {
            return digest;
        }

        // not reached: before verify getContentDigest throws instead of returning null
        try {
            byte[] octets = signer.getSignature();
            ASN1ObjectIdentifier operator = signer.getDigestAlgorithmID().getAlgorithm();
            if (!operator.equals(SMIMESignedGenerator.ENCRYPTION_RSA)) {
                throw new AXSecurityException("Error retrieving message digest: invalid signature signAlgorithm: "
                        + signer.getDigestAlgorithmID().getAlgorithm().toString());

            } else {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BCFIPS");
                cipher.init(Cipher.DECRYPT_MODE, cert.getCertificate().getPublicKey());
                DigestInfo digestInfo = new DigestInfo(signer.getDigestAlgorithmID(), octets);
                return digestInfo.getDigest();
            }
        } catch (AXSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new AXSecurityException("Error retrieving message digest: " + e.getMessage());
        }
    }

    @Override
    public void setContentContentHeaders(Header[] headers) throws AXSecurityException {
        // Without a stored contentPart, for example on the signing path, the headers are silently
        // ignored. Each setHeader replaces all existing headers of that name, so when a name
        // repeats in the array, only its last value stays.
        if (contentPart != null) {
            try {
                for (int i = 0; i < headers.length; i++) {
                    contentPart.setHeader(headers[i].getName(), headers[i].getValue());
                }
            } catch (MessagingException e) {
                // Only the message text is kept; the original exception is not attached as the
                // cause.
                throw new AXSecurityException("Error while setting header " + e.getMessage());
            }
        }

    }

}
