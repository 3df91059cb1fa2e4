package com.tibco.security;

import com.tibco.security.impl.certs.SecurityConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * Instantiates an <code>EncryptedByteArray</code>
 *
 *@see EncryptedByteArray
 */
public class EncryptedByteArrayFactory
{
    /**
     * Set on the first allocation and never replaced afterwards.
     */
    private static SecurityConfig factory = null;

    /**
     * Creates a <code>EncryptedByteArray</code> with an <code>EncryptedByteArray#MEDIUM</code>
     * sensitivity based on the contents of the source array.
     * 
     * @param contents buffer of data that will be protected
     * 
     * @return encrypted representation of <code>contents</code>
     * 
     * @throws AXSecurityException security exception
     */
    public static EncryptedByteArray getInstace(byte[] contents) throws AXSecurityException
    {
        // MEDIUM is the default sensitivity.
        return getInstace(contents, EncryptedByteArray.MEDIUM);
    }

    /**
     * Creates an <code>EncryptedByteArray</code> with the specified level of sensitivity
     * based on the contents of the source <code>byte</code> array.
     * 
     * @param contents a buffer of data that will be protected
     * @param sensitivity the degree of security to apply
     * 
     * @return encrypted representation of source buffer
     * 
     * @throws AXSecurityException security exception
     */
    public static EncryptedByteArray getInstace(byte[] contents, int sensitivity) throws AXSecurityException
    {
        // Any exception from init propagates, and the allocated instance is dropped.
        EncryptedByteArray ba = allocateArray();
        ba.init(contents, sensitivity);
        return ba;
    }

    /**
     * Creates an <code>EncryptedByteArray</code> with an <code>EncryptedByteArray#MEDIUM</code>
     * sensitivity based on the contents read from the specified <code>InputStream</code> object.
     * 
     * @param is an input stream that will supply source data
     * 
     * @return protected representation of source data
     * 
     * @throws IOException an I/O error occurs
     * @throws AXSecurityException security exception
     */
    public static EncryptedByteArray getInstance(InputStream is) throws IOException, AXSecurityException
    {
        // MEDIUM is the default sensitivity.
        return getInstance(is, EncryptedByteArray.MEDIUM);
    }

    /**
     * Creates an <code>EncryptedByteArray</code> with the specified sensitivity
     * based on the contents of the specified <code>InputStream</code> object.
     * 
     * @param is input stream that will supply source data
     * @param sensitivity degree of protection
     * 
     * @return protected representation of source data
     * 
     * @throws IOException an I/O error occurs
     * @throws AXSecurityException security exception
     */
    public static EncryptedByteArray getInstance(InputStream is, int sensitivity) throws IOException, AXSecurityException
    {
        EncryptedByteArray ba = allocateArray();
        ba.init(is, sensitivity);
        return ba;
    }

    /**
     * Each call gets a fresh instance from the config, and it stays unusable until init runs.
     */
    private static EncryptedByteArray allocateArray() throws AXSecurityException{
        initFactory();
        return factory.allocateEncryptedByteArray();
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
