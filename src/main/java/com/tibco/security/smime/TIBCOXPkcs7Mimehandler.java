/*
 * Gives the x-pkcs7-mime type the same read path as the pkcs7-mime handler. Content types naming
 * compressed-data or enveloped-data yield a CompressedMimeContent or SmimeEnvelopedContent from
 * the raw stream, and all others are parsed by the inherited handler. Writing is left wholly to
 * the inherited handler.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.smime.content.CompressedMimeContent;
import com.tibco.security.smime.content.SmimeEnvelopedContent;

import java.io.IOException;

import javax.activation.DataSource;

import org.bouncycastle.mail.smime.handlers.x_pkcs7_mime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TIBCOXPkcs7Mimehandler extends x_pkcs7_mime {

    private static final Logger logger = LoggerFactory
            .getLogger(TIBCOXPkcs7Mimehandler.class);

    public TIBCOXPkcs7Mimehandler() {
        super();
    }

    @Override
    public Object getContent(DataSource ds)
            throws IOException {

        String contentType = ds.getContentType();
        try {
            // Matching is a case-insensitive substring test, so compressed-data wins if both names
            // appear. A null content type throws a NullPointerException, which is not caught here.
            if (contentType.toLowerCase().contains("compressed-data")) {
                CompressedContent cc = new CompressedMimeContent();
                cc.setCompressedContent(ds.getInputStream());
                return cc;
            } else if (contentType.toLowerCase().contains("enveloped-data")) {
                EncryptedContent ec = new SmimeEnvelopedContent();
                ec.init(ds.getInputStream());
                return ec;
            } else {
                return super.getContent(ds);
            }
        } catch (AXSecurityException ase) {
            logger.error(ase.toString(), ase);
            // As in the non-x handler, failures are rethrown as IOException.
            throw new IOException(ase);
        }
    }
}
