package com.tibco.security;

import com.tibco.security.impl.certs.SecurityConfig;

/**
 * Instantiates an <code>EncryptedStringBuffer</code>
 */
public class EncryptedStringBufferFactory
{
    /**
     * Set on the first allocation and never replaced afterwards.
     */
    private static SecurityConfig factory = null;

    /**
     * Creates an <code>EncryptedStringBuffer</code> with the specified level of sensitivity.
     * 
     * @param sb StringBuffer that will be protected
     * @param sensitivity degree of protection
     * 
     * @return a protected data buffer
     * 
     * @throws AXSecurityException security exception
     * @throws IllegalArgumentException invalid argument
     */
    public static EncryptedStringBuffer getInstance(StringBuffer sb, int sensitivity)  
    	throws IllegalArgumentException, AXSecurityException
    {
        // Any exception from init propagates, and the allocated buffer is dropped.
        EncryptedStringBuffer sbuf = allocateBuffer();
        sbuf.init(sb, sensitivity);
        return sbuf;
    }

    /**
     * Creates an <code>EncryptedStringBuffer</code> with <code>EncryptedStringBuffer#MEDIUM</code>
     * sensitivity based on the contents of the specified <code>StringBuffer</code> object.
     * 
     * @param sb <code>StringBuffer</code> that will be protected
     * 
     * @return a protected data buffer
     * 
     * @throws AXSecurityException security exception
     * @throws IllegalArgumentException invalid argument
     */
    public static EncryptedStringBuffer getInstance(StringBuffer sb)
		throws IllegalArgumentException, AXSecurityException
    {
        // MEDIUM is the default sensitivity.
        return getInstance(sb, EncryptedStringBuffer.MEDIUM);
    }

    /**
     * Creates an <code>EncryptedStringBuffer</code> with the specified degree of protection
     * based on the contents of the specified <code>char</code> array.
     * 
     * @param ca array of characters (not bytes) containing the data
     * @param sensitivity degree of protection
     * 
     * @return a protected data buffer
     * @throws IllegalArgumentException invalid argument
     * @throws AXSecurityException security exception
     */
    public static EncryptedStringBuffer getInstance(char[] ca, int sensitivity)
		throws IllegalArgumentException, AXSecurityException
    {
        // Any exception from init, such as IllegalArgumentException, propagates and the buffer is
        // dropped.
        EncryptedStringBuffer buffer = allocateBuffer();
        buffer.init(ca, sensitivity);
        return buffer;
    }

    /**
     * Creates a <code>EncryptedStringBuffer</code> with <code>EncryptedStringBuffer#MEDIUM</code>
     * sensitivity based on the contents of the specified <code>char</code> array.
     * 
     * @param ca array of characters (not bytes) containing the data
     * 
     * @return A protected data buffer
     * @throws IllegalArgumentException invalid argument
     * @throws AXSecurityException security exception
     */
    public static EncryptedStringBuffer getInstance(char[] ca)
		throws IllegalArgumentException, AXSecurityException
    {
        // MEDIUM is the default sensitivity.
        return getInstance(ca, EncryptedStringBuffer.MEDIUM);
    }

    /**
     * Each call gets a fresh buffer from the config, and it stays unusable until init runs.
     */
    private static EncryptedStringBuffer allocateBuffer() throws AXSecurityException{
        initFactory();
        return factory.allocateEncryptedStringBuffer();
    }

    /**
     * SecurityConfig.getInstance is only called while the field is null. Anything it would return
     * later is not seen by this class.
     */
    private static void initFactory() {
        if (factory == null) {
            factory = SecurityConfig.getInstance();
        }
    }
}
