/*
 * Builds the DER SEQUENCE of a CMS CompressedData structure: version 0, a zlib
 * AlgorithmIdentifier, then an EncapsulatedContentInfo. The stream constructor adds all three
 * components at once, while the no-argument constructor adds only the first two, so attachContent
 * must run before getSequence or encodeTo if the result is to hold content. toInputStream flattens
 * the components into plain bytes rather than DER, and encodeTo writes the DER encoding.
 */
package com.tibco.security.smime.cms;

import com.entrust.toolkit.asn1.structures.AlgorithmIdentifier;
import com.tibco.security.AXSecurityException;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.EncapsulatedContentInfo;
import iaik.cms.EncapsulatedContentInfoStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Simple builder for CompressedData Objects
 * <p><code>
 *    CompressedData ::= SEQUENCE {
 *      version INTEGER,
 *      compressionAlgorithm AlgorithmIdentifier,
 *      content EncapsulatedContentInfo }
 *</code>
 * <p>
 */

class CompressedDataBuilder 
implements CompressedDataConstants {
    /**
     * Component 0 is the version, 1 the algorithm identifier and 2 the encapsulated content once
     * it has been added.
     */
    private  SEQUENCE       sequence = null;

    public CompressedDataBuilder( ){
        AlgorithmIdentifier    compressionAlgorithm;
        
        sequence = new SEQUENCE( true );
        
        INTEGER                version = new INTEGER( 0 );

        compressionAlgorithm = new AlgorithmIdentifier(
            new ObjectID(
            ZLIB_COMPRESS_ALG_OID));
        // The identifier is asked to carry no parameters field; readCompressedContent on the
        // reading side skips any NULL parameters it finds, so both forms are accepted there.
        compressionAlgorithm.setNoParameters( true );
        
        sequence.addComponent( version );
        sequence.addComponent( compressionAlgorithm.toASN1Object( ));
    }

    public CompressedDataBuilder( InputStream is )
    throws AXSecurityException {
        try {
            AlgorithmIdentifier    compressionAlgorithm;
            
            sequence = new SEQUENCE( true );
            
            INTEGER                version = new INTEGER( 0 );

            compressionAlgorithm = new AlgorithmIdentifier(
                new ObjectID(
                    ZLIB_COMPRESS_ALG_OID));
            compressionAlgorithm.setNoParameters( true );
            
            sequence.addComponent( version );
            sequence.addComponent( compressionAlgorithm.toASN1Object( ));

            // This single-argument form reads the stream as an already encoded
            // EncapsulatedContentInfo, which is why parsing errors are caught; attachContent
            // instead wraps raw bytes under the data content type.
            EncapsulatedContentInfoStream contentInfo =
               new EncapsulatedContentInfoStream( is );
            sequence.addComponent( contentInfo.toASN1Object( ));
        } catch( CMSParsingException pe ){
             throw new AXSecurityException( pe );
        } catch( IOException rT ){
            throw new AXSecurityException( rT );
        } catch( CMSException ce ){
            throw new AXSecurityException( ce );
        }
    }

    public void attachContent( InputStream is )
    throws AXSecurityException {
        try {
            EncapsulatedContentInfoStream contentInfo =
               new EncapsulatedContentInfoStream( is, new ObjectID(DATA_OID));
            // The block size is derived from the bytes the stream reports as available right now,
            // not from its full length.
            contentInfo.setBlockSize( SignedDataHelper.bufferSizeFor( is.available( )));
            //inserted as the third component, after version and algorithm
            sequence.addComponent( contentInfo.toASN1Object( ), 2 );
        } catch( Exception e ){
            throw new AXSecurityException( e );
        }
    }

    public InputStream toInputStream( )
    throws IOException, CMSParsingException {
        ASN1Object             object;

        ByteArrayOutputStream  buffer = new ByteArrayOutputStream( );
        int                    length = sequence.countComponents( );
        
        // Each component is written without tags or lengths, so the result cannot be parsed back
        // as ASN.1, and a builder still missing its content yields only the first two parts.
        for( int i = 0; i < length; i++ ){
            object = sequence.getComponentAt( i );
            switch( i ){
            case 0:
                INTEGER   integer = (INTEGER)object;
                // Version 0 becomes the single byte 0x00, since BigInteger zero encodes to one
                // byte.
                buffer.write( ((BigInteger)integer.getValue( )).toByteArray( ));
                break;
            case 1:
                // the AlgorithmIdentifier SEQUENCE; its first component is the algorithm OID
                ObjectID   identifier =
                    (ObjectID)((SEQUENCE)object).getComponentAt( 0 );
                // The dotted OID text is written in the platform default charset, not its DER
                // form.
                buffer.write( identifier.getID( ).getBytes( ));
                break;
            case 2:
                // the EncapsulatedContentInfo SEQUENCE, parsed back into its structure
                EncapsulatedContentInfo contentInfo = 
                    new EncapsulatedContentInfo( object );
                if( contentInfo != null ){
                    // The content type is written as OID text, and the content bytes follow it
                    // directly with no separator.
                    buffer.write( contentInfo.getContentType( ).getID( ).getBytes( ));
                    buffer.write( contentInfo.getContent( ));
                }
                break;
            default:
            }
        }
        buffer.flush( );
        return( new ByteArrayInputStream( buffer.toByteArray( )));
    }

    public ASN1Object getSequence( ){
        return( this.sequence );
    }

    public void encodeTo( OutputStream os )
    throws AXSecurityException {
        try {
        sequence.countComponents(  );
        // A DerCoder failure is wrapped in AXSecurityException, so callers deal with only one
        // exception type.
        DerCoder.encodeTo( sequence, os );
        } catch( Exception e ){
            throw new AXSecurityException( e );
        }
    }
}
