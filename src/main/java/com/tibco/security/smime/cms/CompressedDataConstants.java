/*
 * String constants that give the compressed-data content type, its zlib algorithm and plain data
 * as dotted object identifiers, for implementing classes.
 */
package com.tibco.security.smime.cms;

public interface CompressedDataConstants
{
    public final static String  COMPRESSED_DATA_OID     = "1.2.840.113549.1.9.16.1.9";
    public final static String  COMPRESSED_DATA_NAME    = "id-ct-compressedData";
    public final static String  CONTENT_TYPE_PREFIX    = "ct";
    public final static String  ZLIB_COMPRESS_ALG_OID     = "1.2.840.113549.1.9.16.3.8";
    public final static String  DATA_OID= "1.2.840.113549.1.7.1";
}
