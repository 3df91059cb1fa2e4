/*
 * Holds a single java.security.PrivateKey behind the PK interface. Both init overloads store the
 * key, and both getters return that same reference without copying or encoding it.
 */
package com.tibco.security.impl.bouncycastle;

import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;

import java.security.PrivateKey;

public class PKImpl implements PK {

    /**
     * This stays null until an init call or the one-argument constructor sets it, so the getters
     * return null before then.
     */
    PrivateKey privateKey = null;

    public PKImpl() {
    }

    public PKImpl(PrivateKey privateKey) throws AXSecurityException {
        init(privateKey);
    }

    @Override
    public void init(PrivateKey privateKey) throws AXSecurityException {
        this.privateKey = privateKey;
    }

    @Override
    public void init(Object contents) throws AXSecurityException {
        if (contents instanceof PrivateKey) {
            this.privateKey = (PrivateKey) contents;
        } else {
            throw new AXSecurityException("Unsupported object type");
        }
    }

    @Override
    public PrivateKey getPrivateKey() throws AXSecurityException {
        return this.privateKey;
    }

    @Override
    public Object getContents() throws AXSecurityException {
        return this.privateKey;
    }

}
