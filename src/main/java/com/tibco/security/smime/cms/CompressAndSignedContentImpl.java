/*
 * Builds an S/MIME body that is compressed and then signed, around two vendor objects:
 * compressedContent, which receives whatever the setters supply, and signedContent, which is what
 * callers read back. The setters only ever touch compressedContent; sign() then makes the
 * compressed part the signed part's content and adds one signer. getContent, getContentType and
 * getDataHandler all read from signedContent. So content must be set and sign() called before the
 * signed layer holds anything useful.
 */
package com.tibco.security.smime.cms;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.excp.KeyUsageMismatchException;
import com.tibco.security.smime.CompressAndSignedContent;

import iaik.asn1.structures.AlgorithmID;
import iaik.smime.CompressedContent;
import iaik.smime.SignedContent;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Multipart;

public class CompressAndSignedContentImpl
    extends AbstractSMIMEContent
    implements CompressAndSignedContent
{

    /**
     * Receives every setter call; sign() later embeds this object as the body of signedContent.
     */
    CompressedContent compressedContent   = null;
    /**
     * Read by the getters and filled by sign(); it is never assigned in the shown code.
     */
    SignedContent     signedContent = null;
    int               option;

    public CompressAndSignedContentImpl(int options)
            throws AXSecurityException
    {
        // construction is not supported
        throw new AXSecurityException("CompressedAndSignedContent implementation is not supported");
    }

    public void setContent(InputStream content) throws AXSecurityException
    {
       // Defaults the name to "unnamed" and reuses the compressed part's current content type as
       // the MIME type of the new data.
       setContent(content,  "unnamed", compressedContent.getContentType());
    }

    public void setContent(InputStream content, String content_name,  String contentMimeType) throws AXSecurityException
    {
        ContentDataSource cds = null;

        try
        {
            // The data source reads the whole stream into memory while it is built, so the stream
            // is fully used up here; a read failure is rethrown as AXSecurityException.
            cds = new ContentDataSource(content, content_name, contentMimeType);
        }
        catch (IOException ioex)
        {
            throw new AXSecurityException("IO Exception during the reading the input stream", ioex);
        }


        setDataHandler(new DataHandler(cds));
    }


    public void setDataHandler(DataHandler handler)
            throws AXSecurityException
    {
        try
        {
            compressedContent.setDataHandler(handler);
        }
        catch (javax.mail.MessagingException e)
        {
            throw new AXSecurityException("Data Handler has problem: " +
                                          e.getMessage(), e);
        }

    }

    public void setText(String plainText)
            throws AXSecurityException
    {
        try
        {
            compressedContent.setText(plainText);
        }
        catch (javax.mail.MessagingException e)
        {
            throw new AXSecurityException("Data Handler has problem: " +
                                          e.getMessage(), e);
        }

    }

    public void sign(Identity signer, String digest)
            throws AXSecurityException
    {
        // Passes null for the RSA-PSS option, so signing settings come only from the digest name.
        sign(signer, digest, null);
    }


    public void sign(Identity signer, String digest, String rsapss)
            throws AXSecurityException
    {
        // The compressed part is attached before the arguments are checked, so signedContent is
        // updated even when the call then fails on a null signer or digest.
        signedContent.setContent(compressedContent ,compressedContent.getContentType());
        Cert[] certs = null;
        if ((signer == null) || (digest == null))
        {
            throw new AXSecurityException("Got an invalid input parameter, indentity or algorithm is null.");
        }
        try
        {

            // The signing key is checked before the certificate chain is read.
            if (signer.getSigningKey() ==null )
                throw new AXSecurityException ("null signing key found");
            //else there must be signing cert
            certs = signer.getSigningCertChain();
            // Each Cert's underlying object is cast to X509Certificate, and the chain keeps the
            // identity's order; a ClassCastException is caught and wrapped below.
            signingCertificates = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++)
                signingCertificates[i] = (X509Certificate)certs[i].getContents();

            // Index 0 is treated as the signer's own certificate, whose key usage must allow
            // signing; an empty chain fails at this index instead.
            if (!CertUtils.canSign(signingCertificates[0]))
                throw new KeyUsageMismatchException();

            PrivateKey sigKey = signer.getSigningKey().getPrivateKey();
            signedContent.setCertificates(signingCertificates);

            // Maps the caller's digest name to a vendor AlgorithmID, which is used both for the
            // signature and for deriving the PSS parameters.
            AlgorithmID signingAlgorithm = DigestAlgorithms.lookupAlgorithm(digest);

            AlgorithmID rsapss_param = SmimeCrypto.rsaPssParams(rsapss, sigKey,signingAlgorithm);
            signedContent.addSigner(sigKey,
                                   signingCertificates[0],
                                   signingAlgorithm, rsapss_param);
    }
    catch (Exception e)
    {
            // Every failure in the block is rewrapped, including the AXSecurityException and
            // KeyUsageMismatchException thrown above.
            throw new AXSecurityException(e);
    }
    }

    public void setContent(Object object, String mimeType)
            throws AXSecurityException
    {
        try
        {
            compressedContent.setContent(object, mimeType);
        }
        catch (javax.mail.MessagingException e)
        {
            throw new AXSecurityException("Set content has problem: " +
                                          e.getMessage(), e);
        }

    }

    public void setContent(Multipart content)
            throws AXSecurityException
    {
        try
        {
            compressedContent.setContent(content);
        }
        catch (javax.mail.MessagingException e)
        {
            throw new AXSecurityException("Data Handler has problem: " +
                                          e.getMessage(), e);
        }

    }

    public DataHandler getDataHandler()
            throws AXSecurityException
    {
        // Wraps the signed object rather than the compressed one, so consumers get the outer
        // signed layer with its content type.
        return new DataHandler(getVendorSignedObject(),
                               getContentType());
    }

    public void setContent(Object content) throws AXSecurityException
    {
        // A CompressedContent replaces the held compressed part outright; a Multipart is instead
        // placed inside the existing one.
        if( content instanceof CompressedContent )
        {
            compressedContent = (CompressedContent) content;
        }
        else if (content instanceof Multipart)
        {
            setContent((Multipart)content);
        }
        else
            throw new AXSecurityException("invalid object type: " + content.getClass().getName());
        
    }

    public String getContentType()
    {
        return signedContent.getContentType();
    }

    public Object getContent() throws AXSecurityException
    {
        try
        {
            return signedContent.getContent();
        }
        catch( Exception excp )
        {
            throw new AXSecurityException(excp);
        }
    }

    public Object getVendorSignedObject()
    {
        return signedContent;
    }

    public Object getVendorCompressedObject()
    {
        return compressedContent;
    }

    /**
     * Filled by sign() from the signer's chain, with the signer's own certificate at index 0.
     */
    X509Certificate[]        signingCertificates;

    /**
     * Buffers a stream once so the DataHandler can read the same bytes many times.
     */
    private class ContentDataSource implements DataSource
    {
        private final String name;

        private final String contentType;

        private final ByteArrayOutputStream buffer;

        ContentDataSource(InputStream in, String name, String contentType) throws IOException
        {
            this.name = name;
            this.contentType = contentType;
            buffer = new ByteArrayOutputStream();
            // Copies the input in 256-byte chunks until read returns -1; the input stream is left
            // open.
            byte [] bufferA = new byte [256];
            int len;
            while ((len = in.read(bufferA)) !=-1)
            {
                buffer.write(bufferA, 0, len);
            }

        }

        public String getContentType() {
            return contentType;
        }

        public InputStream getInputStream() throws IOException {
            // Each call returns a new stream over a copy of the buffer, starting at the first
            // byte.
            return new ByteArrayInputStream(buffer.toByteArray());
        }

        public String getName() {
            return name;
        }

        public OutputStream getOutputStream() throws IOException {
            // Writing is refused because this source only serves the bytes buffered at
            // construction.
            throw new IOException("Cannot write to this read-only resource");
        }
    }


}
