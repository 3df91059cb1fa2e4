package com.tibco.security.impl.bouncycastle;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.impl.crypto.AbstractEncryptedStringBuffer;

public class EncryptedStringBufferImpl extends AbstractEncryptedStringBuffer implements EncryptedStringBuffer
{
    @Override
	protected EncryptedByteArray createEncryptedByteArray(byte[] content,
			int sensitivity) throws AXSecurityException
	{
		// Each buffer gets its own encrypted array, seeded from the shared configured
		// SecureRandom; init then encrypts the content and keeps the sensitivity.
		EncryptedByteArray eba = new EncryptedByteArrayImpl(
				SecurityConfig.getInstance().getSecureRandom());
		eba.init(content, sensitivity);
		return eba;
	}
	
	@Override
	public Object clone()
	{
		// A failed copy is logged and yields null rather than throwing, so callers of clone must
		// handle a null result.
		try {
			EncryptedStringBufferImpl b = new EncryptedStringBufferImpl();
			b.init(this);
			return b;
		} catch (AXSecurityException e) {
			logger.error(e.toString(), e);
		}
		return null;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		}
		// Exact class match keeps equals symmetric; a subclass instance never equals this one.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		
		// object must be an EncryptedStringBufferImpl at this point
		EncryptedStringBufferImpl t = (EncryptedStringBufferImpl)obj;
		// Two buffers with null values are equal; a null value never equals a non-null one.
		if (this.getValue() == null) {
			if (t.getValue() == null) {
				return true;
			} else {
				return false;
			}
		}
		return this.getValue().equals(t.getValue());
	}
}
