/*
 * Wraps a toolkit SecureByteArray, built with a sensitivity level, behind the EncryptedByteArray
 * interface. Each constructor calls the matching init overload. Each init builds a fresh
 * SecureByteArray from a byte array, an input stream or another instance, and turns the toolkit's
 * SecurityException into AXSecurityException. The no-argument constructor leaves the wrapped array
 * null, so an init call must come before the other methods are used. Copying, comparing, wiping
 * and reading all go to the wrapped array.
 */
package com.tibco.security.impl.entrust61;

import com.entrust.toolkit.util.SecureByteArray;
import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EncryptedByteArrayImpl implements EncryptedByteArray {
    private static final long serialVersionUID = 7659944317845626537L;
    /**
     * Null until an init overload runs; wipe, equals, getByteArray and getSensitivity dereference
     * it without a check.
     */
    private SecureByteArray secureByteArray = null;

    /**
     * Lets init(EncryptedByteArray) and equals reach another instance's wrapped array.
     */
    private SecureByteArray getSecureByteArray() {
        return secureByteArray;
    }

    private final static Logger logger = LoggerFactory.getLogger(EncryptedByteArray.class);

    public EncryptedByteArrayImpl() {}

    /**
     * Passes sensitivity 1, the same default the one-argument stream constructor uses.
     */
    public EncryptedByteArrayImpl(byte[] byteArray) throws AXSecurityException {
        this(byteArray, 1);
    }

    public EncryptedByteArrayImpl(byte[] byteArray, int sensitivity) throws AXSecurityException {
        init(byteArray, sensitivity);
    }

    /**
     * Replaces any array wrapped earlier; a null argument is rejected with
     * IllegalArgumentException before the toolkit is reached.
     */
    public void init(byte[] byteArray, int sensitivity) throws AXSecurityException {
        if (byteArray == null) {
            throw new IllegalArgumentException("byteArray = null is not acceptable");
        }

        try {
            secureByteArray = new SecureByteArray(byteArray, sensitivity);
        } catch (final SecurityException exception) {
            throw new AXSecurityException(exception);
        }
    }

    public EncryptedByteArrayImpl(InputStream inputStream) throws IOException, AXSecurityException {
        this(inputStream, 1);
    }

    public EncryptedByteArrayImpl(InputStream inputStream, int sensitivity) throws IOException, AXSecurityException {
        init(inputStream, sensitivity);
    }

    public void init(InputStream inputStream, int sensitivity) throws IOException, AXSecurityException {
        if (inputStream == null) {
            throw new IllegalArgumentException("inputstream = null is not acceptable");
        }

        try {
            secureByteArray = new SecureByteArray(inputStream, sensitivity);
        } catch (final SecurityException exception) {
            throw new AXSecurityException(exception);
        }
    }

    public EncryptedByteArrayImpl(EncryptedByteArray encryptedByteArray) throws AXSecurityException {
        init(encryptedByteArray);
    }

    public void init(EncryptedByteArray encryptedByteArray) throws AXSecurityException {
        if (encryptedByteArray == null) {
            throw new IllegalArgumentException("encryptedByteArray = null is not acceptable");
        }

        // The cast means the argument must be this implementation; any other EncryptedByteArray
        // type raises ClassCastException.
        final EncryptedByteArrayImpl other = (EncryptedByteArrayImpl)encryptedByteArray;

        try {
            secureByteArray = new SecureByteArray(other.getSecureByteArray());
        } catch (final SecurityException exception) {
            throw new AXSecurityException(exception);
        }
    }

    /**
     * Copies through the copy constructor; if that copy fails, the error is logged and null is
     * returned in place of a clone.
     */
    public Object clone() {
        try {
            return new EncryptedByteArrayImpl(this);
        } catch (final AXSecurityException e) {
            logger.error(e.toString(), e);
            return null;
        }
    }

    public void wipe() {
        secureByteArray.wipe();
    }

    public boolean equals(Object object) {
        final EncryptedByteArrayImpl other = (EncryptedByteArrayImpl)object;
        return secureByteArray.equals(other.getSecureByteArray());
    }

    /**
     * Converts the toolkit's SecurityException into AXSecurityException, as the init overloads do.
     */
    public byte[] getByteArray() throws AXSecurityException {
        try {
            return secureByteArray.getByteArray();
        } catch (final SecurityException exception) {
            throw new AXSecurityException(exception);
        }
    }

    public int getSensitivity() {
        return secureByteArray.getSensitivity();
    }
}
