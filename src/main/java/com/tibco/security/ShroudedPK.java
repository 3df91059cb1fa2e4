package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A private key encrypted with a password, in the vendor's own form (on j2se, a
 * password-protected JCEKS store).
 * Acquire one through {@link PKFactory}.
 */
public interface ShroudedPK extends Serializable
{
    /**
     * Reads the encrypted key from a stream.
     *
     * @param is the stream to read from
     * @throws IOException on a read error
     * @throws AXSecurityException if the data is no encrypted key
     */
    void init(InputStream is) throws IOException, AXSecurityException;

    /**
     * Encrypts a private key with a password.
     *
     * @param pk the key to encrypt
     * @param password the password
     * @param fileId the kind of the key
     * @throws AXSecurityException security exception
     */
    void init(PK pk, char[] password, int fileId) throws AXSecurityException;

    /**
     * @param obj an encrypted key object of a type the vendor supports
     * @throws AXSecurityException if the type is not supported
     */
    void init(Object obj) throws AXSecurityException;

    /**
     * Decrypts the key.
     *
     * @param password the password
     * @return the private key
     * @throws AXSecurityException if the password is wrong
     */
    PK getPrivateKey(char[] password) throws AXSecurityException;

    /**
     * @return the encrypted key in the vendor's form
     * @throws AXSecurityException security exception
     */
    byte[] getBytes() throws AXSecurityException;
}
