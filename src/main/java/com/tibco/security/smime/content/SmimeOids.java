/*
 * Shared string constants for S/MIME compressed data: dotted object identifiers next to a type
 * name and a prefix, inherited by CompressedMimeContent through implementing this interface.
 */
package com.tibco.security.smime.content;

public interface SmimeOids
{
  public static final String COMPRESSED_DATA_CONTENT_TYPE_OID = "1.2.840.113549.1.9.16.1.9";
  public static final String COMPRESSED_DATA_NAME = "id-ct-compressedData";
  public static final String CONTENT_TYPE_PREFIX = "ct";
  public static final String ZLIB_COMPRESS_ALGORITHM_OID = "1.2.840.113549.1.9.16.3.8";
  public static final String DATA_OID = "1.2.840.113549.1.7.1";
}
