/*
 * Holds one java.security.PrivateKey for the PK interface. Both init methods set it, and both
 * getters return it unchanged; it is null until set.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;

import java.security.PrivateKey;

public class PrivateKeyPK implements com.tibco.security.PK
{
    java.security.PrivateKey privateKey = null;
    public PrivateKeyPK() 
    {
    }
    
    public PrivateKeyPK(PrivateKey privKey)
    throws AXSecurityException
    {
        init(privKey);
    }
    
    public void init(PrivateKey privKey)
    throws AXSecurityException
    {
        this.privateKey = privKey;
    }

    public void init(Object obj) 
            throws AXSecurityException
    {
        // null fails the instanceof test, so it is rejected like any other non-key object rather
        // than clearing the key.
        if (obj instanceof PrivateKey)
            privateKey = (PrivateKey)obj;
        else
            throw new AXSecurityException("Unsupported object type");
    }
    
    public PrivateKey getPrivateKey() 
        throws com.tibco.security.AXSecurityException 
    {
        return privateKey; 
    }

    /**
     * @return the private key
     * @throws AXSecurityException
     */
    public Object getContents()
        throws AXSecurityException
    {
        return privateKey;
    }

}
