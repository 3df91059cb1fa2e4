package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Used to store encrypted byte array data in memory for short periods.
 * <p>
 * To encrypt an array of bytes, use 
 * <code>EncryptedByteArrayFactory#getInstace(byte[])</code> 
 * or <code>EncryptedByteArrayFactory#getInstance(InputStream)</code>.
 * <p>
 * When it is no longer required, call <code>EncryptedByteArray#wipe()</code> 
 * to overwrite the memory in which it is stored. 
 * All objects containing sensitive data should be treated in the same manner.
 * <p>
 * <code>EncryptedByteArray</code> objects can be initialized in three sensitivity levels, which 
 * determine the level of encryption provided. These are 
 * <code>EncryptedByteArray#BASE</code>, <code>EncryptedByteArray#MEDIUM</code>, and 
 * <code>EncryptedByteArray#HIGH</code>. 
 * To determine the level in use, call 
 * <code>EncryptedByteArray#getSensitivity()</code>.
 * 
 */
public interface EncryptedByteArray extends Serializable, Cloneable {
    /**
     * Defines the lowest assured level of sensitivity. 
     */
    public static final int BASE = 0;
    /**
     * Defines an intermediate level of sensitivity. 
     */
	public static final int MEDIUM = 1;
    /**
     * Defines the highest assured level of sensitivity. 
     */
	public static final int HIGH = 2;
	
	/**
	 * Initializes this object.
	 * 
	 * @param bytes Buffer of data that will be protected
	 * @param sensitivity Indicates requested sensitivity level.
	 * @throws AXSecurityException Security exception.
	 */
	public void init(byte[] bytes, int sensitivity) throws AXSecurityException;
	
	/**
	 * Initializes this object.
	 * 
	 * @param is Input stream that will supply data before protection
	 * @param sensitivity Indicates requested sensitivity level.
	 * @throws IOException I/O error
	 * @throws AXSecurityException Security exception
	 */
	public void init(InputStream is, int sensitivity) throws IOException, AXSecurityException;
	
	/**
	 * Initializes this object.
	 * 
	 * @param cpy Byte array to copy.
	 * @throws AXSecurityException Security exception.
	 */
	public void init(EncryptedByteArray cpy) throws AXSecurityException;
	
	/**
	 * Create the copy of the current instance.
	 * 
	 * @return A new instance of <code>EncryptedByteArray</code> contains the same data of the current instance.
	 */
	public Object clone();
	
	/**
	 * Erase buffers that might contain sensitive data. 
	 */
	public void wipe();
	
	/**
	 * Equality. Indicates whether this object is equal to object <code>o</code>. 
	 * 
	 * @param o Another object that may be equal to this one.
	 * @return True when the current instance is equals to object <code>o</code> otherwise return false.
	 */
	public boolean equals(Object o);
	
	/**
	 * Return the content, but the content is returned in clear text that is dangerous.
	 * 
	 * @return Content in a byte arrary with data in clear text.
	 * @throws AXSecurityException Security exception.
	 */
	public byte[] getByteArray() throws AXSecurityException;
	
	/**
	 * Query sensitivity level that was used to encrypt the data. 
	 */
    public int getSensitivity();
}
