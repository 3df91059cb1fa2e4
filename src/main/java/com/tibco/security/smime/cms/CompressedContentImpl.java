package com.tibco.security.smime.cms;

import com.tibco.security.AXSecurityException;
import com.tibco.security.smime.CompressedContent;

import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* CompressedContent is an implementation of an S/MIME compressed-data object,
* a Content Information Type: 
* <pre>
*    ContentInfo ::= SEQUENCE {
*      contentType ContentType,
*      content [0] EXPLICIT ANY DEFINED BY contentType }
*
*    OID: 1.2.840.113549.1.9.16.1.9
* </pre>
* <p>
* CompressedContent is likely to be used as an ASN.1 object; there may be
* other components of a CMS 'wrapper'. Thus the ASN.1 objects that
* constitute a CompressedContent instance may be incomplete.
* <p>
* The main purpose of this class is to read and manage a CompressedContent
* object from an InputStream, and to provide the decompressed data to the
* caller as an InputStream
*
* <p>
* Convenience method is provided for the creation of CompressedContent objects.
* <p>
* The object defined above explodes into a hierarchy like this:
*       - ContentInfo::=
*           - contentType
*           - [Optional]CON_SPEC
*         -CompressedData::= 
*             - Version
*             - CompressionAlgorithmIdentifier
*             - EncapsulatedContentInfo
*/
public class CompressedContentImpl implements CompressedContent, CompressedDataConstants {
    private static final Logger logger = LoggerFactory.getLogger(CompressedContent.class);

    /**
     * The ContentInfo SEQUENCE built by this object.
     * This is the top-level object for which this object's creation
     * was invoked.
     */
    private SEQUENCE        contentInfo = null;

    /**
     * A DER input stream over the parsed input.
     */
    private DerInputStream  derInput = null;

    /**
     * The content info's content type
     */
    private java.lang.String              contentType = null;

    private InputStream     compressedStream = null;

    /**
     * The DER-encoded content info this object was read from, if it was; it is what
     * writeEncoded and getEncodedStream give back.
     */
    private byte[]          encoded = null;

    /**
     * The compressed content read from the ContentInfo object.
     */
    protected InputStream   contentStream = null;

    /**
     * Once set by setDataHandler, this object delegates most calls to the IAIK implementation; see
     * isDelegating for when that applies.
     */
    private iaik.smime.CompressedContent iaikContent;

    /**
     * Exposes the DER encoding of this object as a DataSource; each getInputStream call builds a
     * fresh encoding unless a content stream has been set.
     */
    class ContentDataSource implements DataSource {
        java.lang.String               contentType;
        CompressedContentImpl owner;

        public ContentDataSource( CompressedContentImpl owner ) {
            this.owner = owner;
            this.contentType = owner.getContentType();
         }

        public java.lang.String              getContentType( ){
            return contentType;
        }

        public InputStream getInputStream( ) throws IOException {
            try {
                return owner.getEncodedStream( );
            } catch( Exception e ){
                // DataSource allows only IOException, so other failures are rethrown with just
                // their message and the cause is lost.
                throw new IOException( e.getMessage( ));
            }
        }

        public java.lang.String              getName( ){
            return "unnamed";
        }

        public OutputStream getOutputStream( )
        throws IOException {
            throw new IOException( "unsupported" ); 
        }
    }


    /**
     * Serves the same byte array again and again; reset rewinds to position zero because no mark
     * is ever set.
     */
    class ByteArrayDataSource 
    implements DataSource {
        ByteArrayInputStream buffer = null;

        ByteArrayDataSource( byte[] data ){
            buffer = new ByteArrayInputStream( data );
        }

        public java.lang.String              getContentType( ){
            // Reads the type from iaikContent, so this source is only usable after setDataHandler
            // has created that object.
            return iaikContent.getContentType( );
        }

        public InputStream getInputStream( )
        throws IOException {
            if( buffer == null ){
                return null;
            }
            buffer.reset( );
            return( buffer );
        }

        public java.lang.String              getName( ){
            return "unnamed";
        }

        public OutputStream getOutputStream( )
        throws IOException {
            throw new IOException( "unsupported" ); 
        }
    }

    /**
    * Construct an empty CompressedContent.
    */
    public CompressedContentImpl() {
        this.contentType = "application/pkcs7-mime; smime-type=compressed-data; name=smime.p7m";
        // ContentInfo starts with only the content type OID at index 0; setCompressedContent adds
        // the [0] content at index 1.
        contentInfo = new SEQUENCE( true );
            contentInfo.addComponent(
                new ObjectID(COMPRESSED_DATA_OID, COMPRESSED_DATA_NAME, CONTENT_TYPE_PREFIX ));
    }
     /**
    * Construct a CompressedContent from an InputStream.
    * @param input a DER-encoded content info.
    */
    public CompressedContentImpl( InputStream input )
    throws AXSecurityException, IOException {
        this.contentType = "application/pkcs7-mime; smime-type=compressed-data; name=smime.p7m";
        try {
            // Only the outer ContentInfo SEQUENCE is opened here; the inner fields are parsed
            // lazily by readCompressedContent on the first getContent call. The encoding is kept
            // so that it can be written out again.
            encoded = input.readAllBytes( );
            derInput = new DerInputStream( new ByteArrayInputStream( encoded ));
            /* expect sequence: content info */
            derInput = derInput. readSequence();
        } catch( Exception e ){
            throw new AXSecurityException( e );
        }
    }
     /**
    * Compress the input with zlib deflate into the output stream.
    * @param in the cleartext in an input stream.
    */
    private void compress(
        InputStream     in,
        int             length,
        OutputStream    out )
    throws AXSecurityException {

        // Level -1 is the default compression level; nowrap false keeps the zlib header and
        // checksum, which the zlib compression algorithm expects.
        Deflater      deflater = new Deflater(
            -1,
            false );
        try {
            DeflaterOutputStream  deflaterOut = new DeflaterOutputStream(
                out, deflater );

            // A length of zero or below, as passed by setContent, means unknown and falls back to
            // a 16 KB buffer.
            int bufferSize = 16*1024;
            if( length > 0 ){
                bufferSize = SignedDataHelper.bufferSizeFor( length );
            }
            byte[] buffer = new byte[bufferSize];

            int readBytes;
            while( (readBytes = in.read( buffer )) != -1 ) {
                deflaterOut.write( buffer, 0, readBytes );
            }

            // finish must come before end, or the last deflate block and the zlib trailer are
            // never written; end, in finally, releases native memory on failure too. Neither
            // stream is closed, so the caller owns both.
            deflaterOut.finish();
        } catch( IOException badNews ){
            throw new AXSecurityException(
                "error in compression", badNews );
        } finally {
            deflater.end();
        }
     }

     /**
    * Parse the compressed content field of the CompressedContent ContentInfo structure
    *
    *
    * @exception AXSecurityException parse error; the content info is totally bogus and
    *         no recovery is possible
    */
    protected void readCompressedContent( )
    throws AXSecurityException {
        // Tag numbers checked below are universal ASN.1 tags: 2 INTEGER, 5 NULL, 6 OBJECT
        // IDENTIFIER, 16 SEQUENCE.
        int tagId;

        //this has already been initialized
        if (contentStream != null)
            return;

        //first component should be the Object identifier
        ObjectID objectId;
        try {
            // Exceptions thrown inside each try, including those with empty messages, are caught
            // and rewrapped with that block's own message.
            tagId = derInput.nextTag();
            if ( tagId != 6 ) {
                throw new AXSecurityException(
                    "");
            }
            objectId = derInput.readObjectID();
            if ( !objectId.getID().equals(COMPRESSED_DATA_OID))
                throw new AXSecurityException(
                    "Error: expected content object ID 1.2.840.113549.1.9.16.1.9");
        } catch( Exception e) {
            throw new AXSecurityException(
                "First field in CompressedContent ContentInfo should be an ObjectID" +  e);
        }

        //next component should be a CON_SPEC
        DerInputStream  contentFieldStream = null;
        try {
            // derInput is consumed as the fields are read, so this method can run only once per
            // stream; the contentStream guard above returns early on later calls.
            contentFieldStream = derInput.readContextSpecific();
        } catch( Exception e) {
            throw new AXSecurityException(
                "ContentInfo should contain an explicit CON_SPEC ASN.1 Object " +  e);
        }

        /**
        *        CONTENT INFOS
        * ------------------------------------------
        *
        *  CompressedData ::= SEQUENCE {
        *       version Version,
        *       compressionAlgorithm CompressionAlgorithmIdentifier,
        *       encapContentInfo EncapsulatedContentInfo }
        *
        */

        // this is a SEQUENCE
        DerInputStream  contentInfoStream = null;
        try {
            tagId = contentFieldStream.nextTag();
            if ( tagId != 16) {
                 throw new AXSecurityException(
                     "");
            }
            contentInfoStream = contentFieldStream.readSequence();
        } catch( Exception e) {
            throw new AXSecurityException(
                 "CON_SPEC ASN.1 Object should contain a SEQUENCE of CompressedData " +  e);
        }

        //first component should be a version integer
        try {
            tagId = contentInfoStream.nextTag();
            if (tagId != 2) {
                throw new AXSecurityException(
                    "");
            }
            // The version is read only to move past it; its value is not checked.
            contentInfoStream.readInteger().intValue();
        } catch( Exception e) {
            throw new AXSecurityException(
                "CompressedData CompressionAlgorithmIdentifier should be a SEQUENCE ASN.1 Object" +  e);
        }

       /**
        *        COMPRESSION ALGORITHM IDENTIFIERS
        * ------------------------------------------
        *
        * CompressionAlgorithmIdentifer ::= AlgorithmIdentifier
        *
        */

        /* now, we are getting into the CompressedData structure */
        //second component should be a CompressionAlgorithmIdentifier SEQUENCE
        DerInputStream  algorithmIdentifierStream = null;
        try {
            tagId = contentInfoStream.nextTag();
            if (tagId != 16) {
                throw new AXSecurityException(
                   "");
            }
            algorithmIdentifierStream = contentInfoStream.readSequence();
        } catch( Exception e) {
            throw new AXSecurityException(
                "CompressedData CompressionAlgorithmIdentifier should be a SEQUENCE ASN.1 Object" +  e);
        }

        // this is the Compression Algorithm Identifier Object
        try {
            tagId = algorithmIdentifierStream.nextTag();
            if ( tagId != 6) {
               throw new AXSecurityException("");
            }
            objectId = algorithmIdentifierStream.readObjectID();
            // we only support the zlib compression algorithm
            if (!( objectId.getID().equals(ZLIB_COMPRESS_ALG_OID)))
                throw new AXSecurityException(
                    "Only ZLIB Compression Algorithm is supported at this time " );

         /**
          * Skip the NULL parameters of the algorithm identifier
          */
            tagId = algorithmIdentifierStream.nextTag();
            // Zero or more NULL parameters are accepted after the algorithm OID.
            while ( tagId == 5) {
                            algorithmIdentifierStream.readNull();
                            tagId = algorithmIdentifierStream.nextTag();
            }
        } catch( Exception e) {
            logger.error(e.toString(), e);
            throw new AXSecurityException(
                "CompressionAlgorithmIdentifier Object Identifier is missing " +  e);
        }

        /**
        *        ENCAPSULATED CONTENT INFO
        * ------------------------------------------
        *
          EncapsulatedContentInfo ::= SEQUENCE {
              eContentType ContentType,
              eContent [0] EXPLICIT OCTET STRING OPTIONAL }
        *
        *
        */
        // this is a SEQUENCE
        DerInputStream  encapsulatedContentInfoStream = null;
        try {
            tagId = contentInfoStream.nextTag();
            if (tagId != 16) {
                throw new AXSecurityException(
                   " Expected Sequence,  but got " + tagId);
            }
                // This is read as a generic constructed value after tag 16 has been confirmed, so
                // the stream is positioned on the eContentType OID.
                encapsulatedContentInfoStream = contentInfoStream.readConstructed();
        } catch( Exception e) {
            logger.error(e.toString(), e);
            throw new AXSecurityException(
                "EncapsulatedContentInfo ASN.1 Object should have 2 fields " +  e);
        }

            /* the content type should be a data object identifier */
        try {
            objectId = encapsulatedContentInfoStream.readObjectID();
            if (!(objectId.getID().equals(DATA_OID))) {
                throw new AXSecurityException(
                   "expected compressed ContentType to have 1.2.840.113549.1.7.1 Object Identifier");
            }
        } catch( Exception e) {
           throw new AXSecurityException(
              "EncapsulatedContentInfo ASN.1 Object " +
              "should have a Object Identifier field " +  e);
        }
        // next we expect a local [0] EXPLICIT tag holding the
        // content as an OCTET STRING

        //this is a CON_SPEC
        DerInputStream  derOctetStringInput=null;
        try {
            derOctetStringInput = encapsulatedContentInfoStream.readContextSpecific();
        } catch( Exception e) {
            logger.error(e.toString(), e);
            throw new AXSecurityException
                ("eContent[0] should contain an explicit CON_SPEC ASN.1 Object " +  e);
        }

        try {
            // The result is still zlib-compressed; getContent wraps it in an InflaterInputStream.
            // Once this is set, writeEncoded and getEncodedStream stop encoding contentInfo.
            contentStream = derOctetStringInput.readOctetString();
        } catch( Exception e) {
            logger.error(e.toString(), e);
            throw new AXSecurityException(
               "eContent[0] should be an OCTET_STRING ASN.1 Object " +  e);
        }
    }

     /**
    * Return the content type of the SMIME object, by default
    *<p> application/pkcs7-mime; smime-type=compressed-data; name=smime.p7m
    */
    public java.lang.String getContentType() {
          return isDelegating( ) ? iaikContent.getContentType() : contentType;
    }

    public void setContent(
        InputStream     in,
        OutputStream    out )
    throws AXSecurityException {
        // -1 tells compress that the length is unknown, so the default buffer size is used.
        compress( in, -1, out );
    }

    public void setContent(
        InputStream     content,
        java.lang.String                  contentType,
        java.lang.String                  contentTransferEncoding )
    throws AXSecurityException {
        try {
            int     read;
            byte[]  buffer = new byte[2048];

            BufferedInputStream  bufIn = new BufferedInputStream( content );

            ByteArrayOutputStream  baOut = new ByteArrayOutputStream();
            BufferedOutputStream   out = new BufferedOutputStream( baOut );

            while( (read = bufIn.read( buffer )) != -1 ) {
                out.write( buffer, 0, read );
            }
            bufIn.close();
            out.close();

            // The whole content is buffered in memory so the data source can replay it from the
            // start each time it is read.
            ByteArrayDataSource   baDS = new ByteArrayDataSource( baOut.toByteArray());
            DataHandler  dh = new DataHandler( baDS );
            this.setDataHandler(dh, contentType, contentTransferEncoding );
        } catch( Exception e ){
            logger.error(e.toString(), e);
            throw new AXSecurityException(
                "Error during building content: " + e.getMessage( ));        
        }
    }

    /*
    * Wrap the given stream as the CompressedData content of the
    * ContentInfo.
    *
    */
    public void setCompressedContent(
        InputStream     compressedStream )
    throws AXSecurityException {
        //if has already been built, then remove it
        this.compressedStream = compressedStream;
        // Index 1 holds any earlier [0] content; removing it first lets repeated calls replace the
        // content instead of adding a second one.
        if( contentInfo.countComponents( ) == 2 ){
            contentInfo.removeComponent( 1 );
        }

       CompressedDataBuilder compressedData = new CompressedDataBuilder();
       compressedData.attachContent(compressedStream);

       contentInfo.addComponent(
        new CON_SPEC( 0, compressedData.getSequence(), false ), 1);
    }

    public void setContentHeaders(
        Header[]        headers )
    throws AXSecurityException {
          try {
            if( iaikContent != null ){
              // Headers are silently ignored until setDataHandler has created iaikContent.
              iaikContent.setContentContentHeaders( headers );
            }
         } catch( Exception e ){
          logger.error(e.toString(), e);
          throw new AXSecurityException(
            "Error when setting MIME headers on the content: " + e.getMessage( )); 
        }
    }

    public Object getContent( )
    throws AXSecurityException {
        try {
            if( this.isDelegating( )){
                return iaikContent.getContentInputStream();
            }
        } catch( Exception e ){
            throw new AXSecurityException( e );
        }

        // dealing exclusively with the zlib compression algorithm now
        readCompressedContent( );

        // Returns a stream that decompresses the content, matching the zlib-only check in
        // readCompressedContent.
        return new InflaterInputStream( contentStream );
    }

    /**
     * Return true if the object is a compressed content object.
     * @param o the candidate object.
     * @return true if o is a CompressedContent.
     */
    static public boolean isCompressed( Object o ){
        // True for any CompressedContent implementation, not only this class.
        return o instanceof CompressedContent;
    }

     /**
     * Return the data handler of the content.
     */

    public DataHandler getDataHandler( )
    throws AXSecurityException {
        try {
            if( isDelegating( )){
                return iaikContent.getDataHandler();
           }
           return new DataHandler( new ContentDataSource( this ));
        } catch( Exception e ){
            throw new AXSecurityException( e );
        }
    }

    /**
     * Set the data handler of the content, with optional content type
     * and content transfer encoding.
     */
    public void setDataHandler(
        DataHandler     dh,
        java.lang.String                  contentType,
        java.lang.String                  contentTransferEncoding )
    throws AXSecurityException {
        try {
            if( iaikContent == null ){
                iaikContent = new iaik.smime.CompressedContent( );
            }
            if( contentType != null ){
                iaikContent.setContentContentHeaders( new Header[]{
                    new Header( "Content-Type", contentType )});                
            }
            if( contentTransferEncoding != null ){
                iaikContent.setContentContentTransferEncoding( contentTransferEncoding );
            }
            iaikContent.setDataHandler( dh );
            // Compression is always set to zlib, whatever the caller passed.
            iaikContent.setCompressionAlgorithm( iaik.cms.CompressionProvider.zlib_compress );
         } catch( Exception e ){
            throw new AXSecurityException( e );
        }
    }

    private void writeEncoded(OutputStream os )
    throws IOException {
        // content read from a stream is written as it was read
        if( this.encoded != null ){
            os.write( this.encoded );
        // nothing is written once a content stream is set
        } else if( this.contentStream == null ){
            DerCoder.encodeTo( contentInfo, os );
        }
    }

    public InputStream getEncodedStream( )
    throws IOException {
        if( this.encoded != null ){
            return new ByteArrayInputStream( this.encoded );
        }
        if( this.contentStream == null ){
            ByteArrayOutputStream os = new ByteArrayOutputStream( );
            DerCoder.encodeTo( contentInfo, os );
            return new ByteArrayInputStream( os.toByteArray( ));
        }
        return( this.contentStream );
    }

    /**
    * Set the content stream.
    * 
    */
    public void setContentStream( InputStream is )
    throws IOException {
        this.contentStream = is;
    }

    /**
    * Write the content to an outputstream.
    */
    public void writeTo( OutputStream os )
    throws IOException {
        try {
            if( isDelegating( )){
                iaikContent.writeTo( os );            
            } else {
                writeEncoded( os );
            }
        } catch( Exception e ){
            throw new IOException( "Error during encoding: " + e.getMessage( ));
        }
    }

    private boolean isDelegating( ){
        try {
            // Delegation needs both an IAIK object and a data handler on it; any exception while
            // checking counts as not delegating.
            if( iaikContent != null && iaikContent.getDataHandler( ) != null ){
                return true;
            }
        } catch( Exception e ){ /* don't care*/ }
        return false;
    }
}
