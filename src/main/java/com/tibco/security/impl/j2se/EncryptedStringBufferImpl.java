package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.impl.crypto.AbstractEncryptedStringBuffer;

/**
 * The J2SE protected string: its characters are kept in an
 * {@link EncryptedByteArrayImpl}.
 */
public class EncryptedStringBufferImpl extends AbstractEncryptedStringBuffer implements EncryptedStringBuffer
{
    @Override
    protected EncryptedByteArray createEncryptedByteArray(byte[] content, int sensitivity) throws AXSecurityException
    {
        // Each buffer gets its own EncryptedByteArrayImpl built with the configured SecureRandom.
        EncryptedByteArray eba = new EncryptedByteArrayImpl(SecurityConfig.getInstance().getSecureRandom());
        eba.init(content, sensitivity);
        return eba;
    }

    @Override
    public Object clone()
    {
        try {
            EncryptedStringBufferImpl b = new EncryptedStringBufferImpl();
            b.init(this);
            return b;
        } catch (AXSecurityException e) {
            logger.error(e.toString(), e);
        }
        // clone cannot throw AXSecurityException, so a failed copy is logged and null is returned.
        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality requires the exact same class and equal getValue() results; two null values
        // count as equal.
        return obj != null && obj.getClass() == getClass()
            && java.util.Objects.equals(getValue(), ((EncryptedStringBufferImpl) obj).getValue());
    }
}
