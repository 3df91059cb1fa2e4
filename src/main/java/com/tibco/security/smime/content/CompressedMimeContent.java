/*
 * Turns content into an S/MIME compressed-data body part and reads such parts back, using zlib
 * through the Bouncy Castle CMS and mail classes. Outgoing content comes in through setDataHandler
 * or the three-argument setContent, which compress it into compressedPart and also keep its
 * encoded bytes in compressedBytes. Received data comes in through setCompressedContent, which
 * fills compressedPart but leaves compressedBytes null. That null test later steers getContent,
 * getDataHandler and write between reading compressedPart and handing out compressedBytes. One of
 * these setters has to run before the getters, since each getter starts from one of the two
 * fields.
 */
package com.tibco.security.smime.content;

import com.tibco.security.AXSecurityException;
import com.tibco.security.smime.CompressedContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.CompressedData;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSCompressedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMEStreamingProcessor;
import org.bouncycastle.operator.InputExpander;
import org.bouncycastle.operator.InputExpanderProvider;

/**
 * Also acts as a streaming processor, so content can be written straight out through writeTo.
 */
public class CompressedMimeContent implements CompressedContent, SmimeOids, SMIMEStreamingProcessor {

	/**
	 * The application/pkcs7-mime part holding the compressed data. It is null until
	 * setCompressedContent, setDataHandler or the three-argument setContent runs, and
	 * setContentHeaders does nothing while it is null.
	 */
	private MimeBodyPart compressedPart;
        /**
         * Encoded compressed-data bytes, set only by setDataHandler. A non-null value marks
         * content built here; getContent, getDataHandler and write then use these bytes instead of
         * reading compressedPart.
         */
        private byte compressedBytes[];

	/**
	 * Given to every compressed part built here, both as the setContent type and as the explicit
	 * Content-Type header.
	 */
	private static final String COMPRESSED_CONTENT_TYPE =
                "application/pkcs7-mime; name=\"smime.p7z\"; smime-type=compressed-data";

	/**
	 * Streams all of in through a zlib deflater into out, chunk by chunk and without touching
	 * either field; setCompressedContent uses it for raw input.
	 */
	public void setContent(InputStream in, OutputStream out) throws AXSecurityException {
                try {
                  ZlibCompressor compressor = new ZlibCompressor();
                  OutputStream compressingOutputstream = compressor.getOutputStream(out);

                  byte[] buffer = new byte[16384];
                  int bytesRead;
          
                  // A read result of -1 marks end of stream and ends the loop.
                  while ((bytesRead = in.read(buffer)) >= 0) {
                    compressingOutputstream.write(buffer, 0, bytesRead);
                  }

                  // Closing the compressing stream finishes the deflate stream, so its last block
                  // reaches out; without it out would hold an incomplete zlib stream.
                  compressingOutputstream.close();
                } catch (IOException ioe) { 
                  throw new AXSecurityException(ioe);
                }
            }

	/**
	 * Buffers the whole input in memory, labels it with contentType and passes it to
	 * setDataHandler, which does the compression and sets both fields.
	 */
	public void setContent(InputStream in, String contentType, String contentTransferEncoding) throws AXSecurityException {
            try {
              ByteArrayOutputStream buffOutStream = new ByteArrayOutputStream();
              byte[] buffer = new byte[16384];
              int bytesRead;
          
              while ((bytesRead = in.read(buffer)) >= 0) {
                buffOutStream.write(buffer, 0, bytesRead);
              }

              buffOutStream.close();
              DataHandler dh = new DataHandler(
                                                new ByteArrayDataSource(buffOutStream.toByteArray(), contentType));
              setDataHandler(dh, contentType, contentTransferEncoding);
            } catch (IOException ioe) { 
              throw new AXSecurityException(ioe);
            }
        }

	/**
	 * Accepts either ready CMS compressed data or raw bytes. Raw bytes are zlib-compressed and
	 * wrapped as the content of a new compressed-data structure. compressedBytes is left
	 * untouched.
	 */
	public void setCompressedContent(InputStream in) throws AXSecurityException {
            try {
              // A fresh part is made on every call, so any earlier compressedPart is already gone
              // if reading the input then fails.
              compressedPart = new MimeBodyPart();
              ByteArrayOutputStream buffOutStream = new ByteArrayOutputStream();

              byte[] buffer = new byte[16384];
              int bytesRead;
          
              // The whole input is collected first, because both the parser and the raw-data
              // branch need the complete byte array.
              while ((bytesRead = in.read(buffer)) >= 0) {
                buffOutStream.write(buffer, 0, bytesRead);
              }

              try { 
                // Parses the bytes as a CMS ContentInfo. Input that is not such a structure raises
                // CMSException, which sends control to the raw-data branch below.
                CMSCompressedDataParser comp = new CMSCompressedDataParser(buffOutStream.toByteArray());
                // this way of reading the data we can catch any malformed data issue
                comp.getContent(new InputExpanderProvider() {
                    @Override
                    public InputExpander get(AlgorithmIdentifier algorithmIdentifier)
                        {
                          // This expander never inflates anything, so the getContent call only
                          // walks the compressed-data layout through the parser and costs no
                          // decompression.
                          return new InputExpander() {
                              @Override
                              public InputStream getInputStream(InputStream input)
                                  {
                                    // No stream is handed back; the result of getContent is
                                    // dropped, so nothing ever reads from it.
                                    return null;
                                  }

                              @Override
                              public AlgorithmIdentifier getAlgorithmIdentifier()
                                  {
                                    return null;
                                  }
                            };
                        }
                  });

                // we read the content correctly here, we can assume it is compressed with compressed-data content type
                compressedPart.setContent(buffOutStream.toByteArray(), COMPRESSED_CONTENT_TYPE);
                // Set explicitly because MimeBodyPart reads Content-Type from its headers, which
                // getContentType relies on, and the header would otherwise appear only when the
                // part is saved.
                compressedPart.setHeader("Content-Type", COMPRESSED_CONTENT_TYPE);
              }
              catch (CMSException cmse) { // not compressed-data
                // NOT BER encoded data we assume plain not compressed
                compressedPart = new MimeBodyPart();
                // The bytes are zlib-compressed, as the algorithm identifier says.
                AlgorithmIdentifier algorithmIdentifier = new ZlibCompressor().getAlgorithmIdentifier();
                // Raw input path: the two-argument setContent deflates the whole input into
                // memory.
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                setContent(new ByteArrayInputStream(buffOutStream.toByteArray()), zipped);

                // The deflated bytes become the encapsulated content, an octet string of content
                // type data, as the compressed-data structure requires.
                BEROctetString octetString = new BEROctetString(zipped.toByteArray());
                ContentInfo cInfo = new ContentInfo(CMSObjectIdentifiers.data, octetString);

                // CompressedData pairs the zlib algorithm identifier with that encapsulated
                // content; the outer ContentInfo then labels the whole as compressed data.
                CompressedData compData = new CompressedData(algorithmIdentifier, cInfo);

                ContentInfo conInfo = new ContentInfo(
                                                      CMSObjectIdentifiers.compressedData,
                                                      compData);
                
                CMSCompressedData comp = new CMSCompressedData(conInfo);

                // getEncoded yields the full ContentInfo bytes, which become the body of the new
                // part.
                byte[] encodedBytes = comp.getEncoded();

                compressedPart.setContent(encodedBytes, COMPRESSED_CONTENT_TYPE);
                // Same explicit header as on the parsed path, so both branches leave the same type
                // on compressedPart.
                compressedPart.setHeader("Content-Type", COMPRESSED_CONTENT_TYPE);
              }

            } catch (MessagingException cme) {
              // Mail, CMS and I/O failures all surface as AXSecurityException carrying the cause.
              throw new AXSecurityException(cme);
            } catch (CMSException cmse) {
              throw new AXSecurityException(cmse);
            } catch (IOException ioe) { 
              throw new AXSecurityException(ioe);
            }
	}

	/**
	 * Copies each header onto compressedPart, replacing any header of the same name.
	 */
	public void setContentHeaders(Header[] headers) throws AXSecurityException {
		if (compressedPart != null) {
			try {
			    for (int i = 0; i < headers.length; i++) {
				compressedPart.setHeader(headers[i].getName(),
							 headers[i].getValue());
			    }
			}
			catch (javax.mail.MessagingException ex) {
			    // Only the message text of the mail error is kept, not the exception as a cause.
			    throw new AXSecurityException("Error while setting header " + ex.getMessage());
			}
		}
	}

	/**
	 * When compressedBytes is null (content set through setCompressedContent), the compressed-data
	 * content of compressedPart is inflated fully into memory and returned as a stream of the
	 * plain bytes.
	 */
	public Object getContent() throws AXSecurityException {
		try {
                  if (compressedBytes == null) {
                    SMIMECompressed compressed = new SMIMECompressed(compressedPart);
                    // ZlibExpanderProvider supplies the inflater for the zlib algorithm
                    // identifier; the whole result is held in one array.
                    byte[] contentBytes = compressed.getContent(new ZlibExpanderProvider());
                    return new ByteArrayInputStream(contentBytes);
                  }
                  else {
                    // we've created this content, wrap its encoded form as stream and return it
                    return new ByteArrayInputStream(compressedBytes);
                  }
		}
		catch (javax.mail.MessagingException ex) {
			throw new AXSecurityException(ex);
		}
                catch (CMSException cmse) {
                        throw new AXSecurityException(cmse);
                }
	}

	/**
	 * When compressedBytes is null, returns the data handler of compressedPart itself, so callers
	 * get the compressed body rather than its inflated content.
	 */
	public DataHandler getDataHandler() throws AXSecurityException {
                DataHandler dh = null;
		try {
                  if (compressedBytes == null) {
                    SMIMECompressed compressed = new SMIMECompressed(compressedPart);
                    dh = compressed.getCompressedContent().getDataHandler();
		  }
                  else {
                    // we've created this content, wrap its encoded form as a data source, which can
                    // be read again each time a message is written
                    dh =  new DataHandler(new ByteArrayDataSource(compressedBytes, COMPRESSED_CONTENT_TYPE));
                  }
		} catch (javax.mail.MessagingException mex) {
		  throw new AXSecurityException(mex);
                } catch (CMSException e) {
			throw new AXSecurityException(e);
                }
                return dh;
	}

	/**
	 * Builds the inner part that gets compressed. Its headers travel inside the compressed data,
	 * so a null contentType or encoding just leaves that header out instead of failing.
	 */
	public void setDataHandler(DataHandler datahandler, String contentType, String contentTransferEncoding) throws AXSecurityException {
		SMIMECompressedGenerator gen = new SMIMECompressedGenerator();
		ZlibCompressor compressor = null;
		try {
  		  MimeBodyPart contentBp = new MimeBodyPart();
		  compressor = new ZlibCompressor();
                  contentBp.setDataHandler(datahandler);
                  if (contentType != null) {
                    contentBp.setHeader("Content-Type", contentType);
                  }
		  
                  if (contentTransferEncoding != null) {
                    contentBp.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
                  }
                  // The generator returns the finished application/pkcs7-mime part. Its encoded
                  // bytes are then kept in compressedBytes, which switches getContent,
                  // getDataHandler and write to the stored-bytes branch.
                  compressedPart = gen.generate(contentBp, compressor);
                  compressedBytes = new SMIMECompressed(compressedPart).getEncoded(); 
		} catch (javax.mail.MessagingException mex) {
			throw new AXSecurityException(mex);
                } catch (SMIMEException e) {
			throw new AXSecurityException(e);
                } catch (CMSException e) {
			throw new AXSecurityException(e);
                } catch (IOException ioe) {
                        throw new AXSecurityException(ioe);
                }
	}

	/**
	 * Reports the content type of the compressed part itself, the compressed-data type that
	 * isCompressed looks for, not that of the part carried inside.
	 */
	public String getContentType() {
         
          String contentTypeText = null;
          try {
            SMIMECompressed compressed = new SMIMECompressed(compressedPart);
            MimeBodyPart content = (MimeBodyPart) compressed.getCompressedContent();
            contentTypeText = content.getContentType();
          } catch (MessagingException me) {
            // Failures become unchecked exceptions because this method declares no checked
            // exception.
            throw new RuntimeException(me);
          } catch (CMSException e) {
            throw new RuntimeException(e);
          }
 
          return contentTypeText;
	}

    /**
     * Entry point of the streaming processor interface; it only delegates to write.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        write(out);
    }

    /**
     * Writes the body of compressedPart when that body is a byte array, as setCompressedContent
     * leaves it. Otherwise it falls back to compressedBytes, and writes nothing when those are
     * null too.
     */
    public void write(OutputStream out) throws IOException {
        try {
            SMIMECompressed compressed = new SMIMECompressed(compressedPart);
            MimeBodyPart content = (MimeBodyPart) compressed.getCompressedContent();
            Object innerContent = content.getContent();
            if (innerContent instanceof byte[]) {
                out.write((byte[])innerContent);
            }
            else {
                if (compressedBytes != null) {
                    out.write(compressedBytes);
                }
            }
        }
        catch (CMSException cmse) {
            // Mail and CMS failures are rethrown as IOException to fit the stream-writing
            // signature.
            throw new IOException(cmse);
        } catch (MessagingException me) {
            throw new IOException(me);
        }
    }
}
