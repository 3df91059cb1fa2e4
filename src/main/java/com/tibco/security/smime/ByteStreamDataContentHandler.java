/*
 * A JavaBeans Activation handler that exposes content as a raw byte stream and writes several
 * kinds of objects out as bytes. Reading hands back the data source's InputStream unread. Writing
 * picks a route from the object's runtime type, copying any stream through pipe.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class ByteStreamDataContentHandler
	implements DataContentHandler
{
	/**
	 * The only flavour offered: an InputStream for application/octet-stream.
	 */
	private static final DataFlavor[] flavors = { new ActivationDataFlavor(InputStream.class, "application/octet-stream", "Byte Stream") };

	public Object getContent(DataSource ds) throws IOException
	{
		return ds.getInputStream();
	}

	public Object getTransferData(DataFlavor df, DataSource ds) throws IOException
	{
		// The requested flavour is not checked, since only one is offered.
		return getContent(ds);
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return flavors;
	}

	public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException
	{
		byte[] buf = null;

		// Stream-like objects are copied and return at once; byte arrays and strings fall through
		// to a single write at the end.
		if ((obj instanceof InputStream))
		{
			pipe((InputStream)obj, os);

			return;
		}if ((obj instanceof DataSource))
		{
			pipe(((DataSource)obj).getInputStream(), os);

			return;
		}if ((obj instanceof byte[]))
		{
			buf = (byte[])obj;
		}
		else if ((obj instanceof String))
		{
			// getBytes() with no argument uses the platform default charset, so the bytes written
			// depend on it.
			buf = ((String)obj).getBytes();
		}
		else if ((obj instanceof SignedContent))
			try {
				Object content = ((SignedContent)obj).getContent();

				if ((content instanceof InputStream))
					pipe((InputStream)content, os);
				else {
					// Content that is not a stream is written by recursion, so it must be one of
					// the handled types or it fails with the error below.
					writeTo(content, mimeType, os);
				}
				return;
			}
			catch (AXSecurityException e)
			{
				throw new IOException(e);
			}
		if (buf == null)
		{
			// Null and unmatched types both end here, since instanceof is false for null.
			throw new IOException(new StringBuilder().append("Unable to convert object of type ").append(obj == null ? "null" : obj.getClass().getName()).toString());
		}

		os.write(buf);
	}

	protected void pipe(InputStream is, OutputStream os)
		throws IOException
	{
		// For example, a 40000-byte stream takes at least three writes (16384, 16384 and 7232
		// bytes) before read returns -1. Neither stream is closed.
		byte[] buf = new byte[16384];
		int len = is.read(buf);
		while (len != -1)
		{
			os.write(buf, 0, len);
			len = is.read(buf);
		}
		os.flush();
	}
}
