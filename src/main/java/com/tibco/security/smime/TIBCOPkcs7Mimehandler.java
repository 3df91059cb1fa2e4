/*
 * Turns pkcs7-mime data into the library's own content objects and back. On read, a part whose
 * content type names compressed-data or enveloped-data becomes a CompressedMimeContent or
 * SmimeEnvelopedContent built from the raw stream, and any other part goes to the inherited
 * handler. On write, SignedContent and enveloped body parts are unwrapped before the inherited
 * writer sees them. The bcfips provider's handler table maps application/pkcs7-mime and the three
 * EDI types to this class.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.smime.content.CompressedMimeContent;
import com.tibco.security.smime.content.SmimeEnvelopedContent;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.mail.smime.handlers.pkcs7_mime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TIBCOPkcs7Mimehandler extends pkcs7_mime {

    private static final Logger logger = LoggerFactory
            .getLogger(TIBCOPkcs7Mimehandler.class);

    public TIBCOPkcs7Mimehandler() {
        super();
    }

    @Override
    public Object getContent(DataSource ds)
            throws IOException {

        String contentType = ds.getContentType();
        try {
            // The match is a case-insensitive substring test on the whole header value, so
            // parameters such as smime-type count. Compressed-data is tested first, and a null
            // content type throws before either test.
            if (contentType.toLowerCase().contains("compressed-data")) {
                CompressedContent cc = new CompressedMimeContent();
                cc.setCompressedContent(ds.getInputStream());
                return cc;
            } else if (contentType.toLowerCase().contains("enveloped-data")) {
                EncryptedContent ec = new SmimeEnvelopedContent();
                ec.init(ds.getInputStream());
                return ec;
            }
        } catch (AXSecurityException ase) {
            logger.error(ase.toString(), ase);
            throw new IOException(ase);
        }

        return super.getContent(ds);
    }

    @Override
    public void writeTo(Object obj, String type, OutputStream os)
            throws IOException {
        if (obj instanceof SignedContent) {
            try {
                // The signed structure is written, signature and certificates included, since the
                // base handler knows nothing of SignedContent; of an opaque signature's body part
                // only the content, as for enveloped-data below.
                Object signed = ((SignedContent) obj).getVendorSignedObject();
                super.writeTo(signed instanceof MimeBodyPart ? ((MimeBodyPart) signed).getContent() : signed,
                        type, os);
            } catch (MessagingException me) {
                throw new IOException(me);
            }
            return;
        } else if (obj instanceof MimeBodyPart) { // for enveloped-data the
            // part's content is written
            try {
                MimeBodyPart mp = (MimeBodyPart) obj;
                if (type.toLowerCase().contains("enveloped-data")) {
                    super
                            .writeTo(mp.getContent(), type,
                                    os);
                } else {
                    super.writeTo(obj, type, os);
                }
            } catch (MessagingException | IOException me) {
                throw new IOException(me);
            }
        } else {
            super.writeTo(obj, type, os);
        }
    }

}
