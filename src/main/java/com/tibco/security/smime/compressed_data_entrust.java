/*
 * A JavaBeans Activation content handler for application/pkcs7-mime that takes over S/MIME
 * compressed-data parts and leaves every other pkcs7-mime part to the encrypted_content handler it
 * extends. Reading produces a CompressedContentImpl parsed from the part's stream. Writing accepts
 * a CompressedContent or raw bytes and passes anything else to the superclass.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.smime.cms.CompressedContentImpl;

import iaik.smime.encrypted_content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class compressed_data_entrust extends encrypted_content
{
    private final static Logger log = LoggerFactory.getLogger(compressed_data_entrust.class);
	/**
	 * One flavor is shared by all instances. It advertises String as the representation class
	 * under the pkcs7-mime type.
	 */
	private static ActivationDataFlavor dataFlavor = new ActivationDataFlavor(String.class,
		"application/pkcs7-mime",
		"Compression");

	protected ActivationDataFlavor getDF() {
		return dataFlavor;
	}

	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] df = new DataFlavor[1];
		df[0] = getDF();
		return df;
	}

	public Object getTransferData(DataFlavor df, DataSource ds)
		throws IOException
	{
		// Content is produced only for this handler's own flavor. Any other flavor yields null.
		if (getDF().equals(df))
			return getContent(ds);
		else
			return null;
	}

	@Override
	public Object getContent(DataSource ds) {
		try
		{
			String mimeType = ds.getContentType();
			// The check is a case-insensitive substring match on the full Content-Type. For
			// example, "application/pkcs7-mime; smime-type=Compressed-Data" is handled here.
			if (mimeType.toLowerCase().indexOf("compressed-data") < 0)
			{
				return super.getContent(ds);
			}
			
        	return new CompressedContentImpl(ds.getInputStream());
		}
		catch (AXSecurityException ex)
		{
			Throwable t = ex.getCause();
			// This one parse failure, whose cause is an IOException with that exact message,
			// returns null without logging. Every other failure is logged and also gives null.
			if (t instanceof IOException && "Next ASN.1 object is no SEQUENCE!".equals(t.getMessage()))
				return null;
			log.error(ex.toString(), ex);
		}
		catch (Exception ex) {
			log.error(ex.toString(), ex);
		}
		return null;
	}

	@Override
	public void writeTo(Object obj, String mimeType, OutputStream os)
		throws IOException
	{
		// byte[] is written as it is, without flushing. A CompressedContent writes its own
		// encoding and is then flushed.
		if (obj instanceof CompressedContent || obj instanceof byte[])
		{
			if (obj instanceof byte[])
				os.write((byte[]) obj);
			else
			{
				((CompressedContent) obj).writeTo(os);
				os.flush();
			}
		}
		else
			super.writeTo(obj, mimeType, os);
	}
}
