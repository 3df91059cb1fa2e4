package com.tibco.security;

import java.io.UnsupportedEncodingException;

/**
 * Defines a protected string in memory. You can initialize the buffer with data that you supply,
 * then call <code>toString()</code> to return its current contents.
 * <p> 
 * You can copy the contents of an <code>EncryptedStringBuffer</code> object into an 
 * <code>EncryptedByteArray</code> object by calling <code>#toEncryptedByteArray()</code>. 
 * If you need to change data in the buffer, call <code>#getStringBuffer()</code> to return a copy. 
 * <p>
 * <b>Sensitivity Levels</b>
 * <p>
 * <code>EncryptedStringBuffer</code> objects can be initialized in three sensitivity levels, which 
 * determine the level of encryption provided. These are 
 * <code>#BASE</code>, <code>#MEDIUM</code>, and 
 * <code>#HIGH</code>. 
 * To determine the level in use, call 
 * <code>#getSensitivity()</code>.
 * <p>
 * <b>Clearing buffers</b>
 * <p>
 * To clear a buffer that might contain sensitive data, call its <code>#wipe() </code> method. 
 * All objects containing sensitive data should be treated in the same manner. 
 * <p>
 */
public interface EncryptedStringBuffer {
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
	 * @param sb string that will be protected
	 * @param sensitivity degree of protection
	 * @throws AXSecurityException security exception
	 */
	public void init(StringBuffer sb, int sensitivity)
		throws AXSecurityException;
	
	/**
	 * Initializes this object.
	 * 
	 * @param ca array of characters (not bytes) containing the data
	 * @param sensitivity security degree of protection
	 * @throws IllegalArgumentException invalid argument
	 * @throws AXSecurityException security exception
	 */
	public void init(char[] ca, int sensitivity)
		throws IllegalArgumentException, AXSecurityException;
	
	/**
	 * Initializes this object.
	 * 
	 * @param cpy string buffer to copy to this object
	 * @throws IllegalArgumentException invalid argument
	 * @throws AXSecurityException security exception
	 */
	public void init(EncryptedStringBuffer cpy) 
		throws IllegalArgumentException, AXSecurityException;
	
	/**
	 * Create the copy of the current instance.
	 * @return new instance of <code>EncryptedStringBuffer</code> contains the same data
	 */
	public Object clone();
	
	/**
	 * Erase buffers that might contain sensitive data. 
	 */
	public void wipe();
	
	/**
	 * Equality. Indicates whether this object is equal to a specified object. 
	 * 
	 * @param anObject an object that may be equal to this one.
	 * @return <code>true</code> if the specified object is equal to this <code>Object</code>. 
	 */
	public boolean equals(Object anObject);
	
	/**
	 * Gets the buffer's data. Returns the current string data in the buffer as an unencrypted 
	 * native string.
	 * 
	 * @return data as a native string
	 */
	public String toString();
	
	/**
	 * Creates a new <code>EncryptedByteArray</code> object based on the data contained in this buffer, 
	 * using the specified character set name.
	 * 
	 * @param charsetName name of the character set to use
	 * 
	 * @return buffer data encoded as an <code>EncryptedByteArray</code>
	 * @throws UnsupportedEncodingException the character set is not supported
	 *  
	 * @throws AXSecurityException security exception
	 */
	public EncryptedByteArray toEncryptedByteArray(String charsetName) 
		throws UnsupportedEncodingException, AXSecurityException;

	/**
	 * Creates a new <code>EncryptedByteArray</code> object based on the data contained in this buffer.
	 * 
	 * @return protected data buffer
	 * 
	 * @throws AXSecurityException security exception
	 */
	public EncryptedByteArray toEncryptedByteArray() 
		throws AXSecurityException;
	
    /**
     * Gets the data contained in this object as an array of characters.
     * 
     * @return array containing data as characters
     * @throws AXSecurityException security exception
     */
    public char[] toCharArray() throws AXSecurityException;

	/**
	 * Creates an array of bytes containing the data contained in this buffer, using the 
	 * specified character set name.
	 * 
	 * @param charsetName name of character set to use
	 * 
	 * @return byte-array representation of buffer contents
	 * 
	 * @throws UnsupportedEncodingException the character set is not supported
	 * @throws AXSecurityException security exception
	 */
	public byte[] toByteArray(String charsetName) 
		throws UnsupportedEncodingException, AXSecurityException;
	
	/**
	 * Gets the characters in this buffer as ASCII. 
	 * 
	 * @return byte-array containing data as ASCII characters
	 * @throws AXSecurityException security exception
	 */
	public byte[] toASCIIByteArray() throws AXSecurityException;
	
	/**
	 * Creates an array of bytes containing the data contained in this buffer.
	 * 
	 * @return byte-array representation of buffer contents
	 * @throws AXSecurityException security exception
	 */
	public byte[] toByteArray() throws AXSecurityException;
	
	/**
	 * Gets the data contained in this buffer in string form.
	 * 
	 * @return data contained in the string buffer
	 * @throws AXSecurityException security exception
	 */
	public StringBuffer getStringBuffer() throws AXSecurityException;
	
	/**
	 * Query sensitivity level that was used to encrypt the data. 
	 * 
	 * @return security used for this object
	 */
	public int getSensitivity();
}
