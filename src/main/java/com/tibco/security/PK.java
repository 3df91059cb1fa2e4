package com.tibco.security;

import java.security.PrivateKey;

/**
 * A private key held in the form of the security vendor.
 * Acquire one through {@link PKFactory}.
 */
public interface PK
{
    /**
     * @param privKey the key to hold
     * @throws AXSecurityException security exception
     */
    void init(PrivateKey privKey) throws AXSecurityException;

    /**
     * @param obj a key object of a type the vendor supports
     * @throws AXSecurityException if the type is not supported
     */
    void init(Object obj) throws AXSecurityException;

    /**
     * @return the key as a JCA private key
     * @throws AXSecurityException security exception
     */
    PrivateKey getPrivateKey() throws AXSecurityException;

    /**
     * @return the key object of the vendor
     * @throws AXSecurityException security exception
     */
    Object getContents() throws AXSecurityException;
}
