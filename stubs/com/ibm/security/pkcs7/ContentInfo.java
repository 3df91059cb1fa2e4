/*
 * Stand-in for the IBM SDK's com.ibm.security.pkcs7.ContentInfo, as impl/ibm/TrustedCertsImpl uses
 * it: a PKCS#7 ContentInfo read from its DER encoding or made from a SignedData, and written out.
 * BouncyCastle FIPS parses and encodes.
 */
package com.ibm.security.pkcs7;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

public class ContentInfo {
    private final Content content;
    private final byte[] encoded;

    /**
     * @param der a DER-encoded PKCS#7 ContentInfo
     * @throws IOException if der is no ContentInfo, or a SignedData that cannot be read
     */
    public ContentInfo(byte[] der) throws IOException {
        org.bouncycastle.asn1.cms.ContentInfo ci;
        try {
            ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(der);
        } catch (RuntimeException e) {
            throw new IOException("not a PKCS#7 ContentInfo", e);
        }
        encoded = der.clone();
        if (!CMSObjectIdentifiers.signedData.equals(ci.getContentType())) {
            content = new Content();
            return;
        }
        try {
            content = new SignedData(new CMSSignedData(ci));
        } catch (CMSException | RuntimeException e) {
            throw new IOException("bad PKCS#7 SignedData", e);
        }
    }

    public ContentInfo(SignedData content) throws IOException {
        this.content = content;
        this.encoded = content.encode();
    }

    /** @return the content: a SignedData, or a plain Content for the other types */
    public Content getContent() {
        return content;
    }

    /** Writes the DER encoding. */
    public void encode(OutputStream out) throws IOException {
        out.write(encoded);
    }
}
