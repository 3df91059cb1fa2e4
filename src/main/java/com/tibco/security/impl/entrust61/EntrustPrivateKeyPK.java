/*
 * Wraps one PrivateKey behind the PK interface. init(Object) accepts only a PrivateKey and passes
 * it to the typed init, and both getters return the stored reference.
 */
package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;

import java.security.PrivateKey;

public class EntrustPrivateKeyPK implements PK {
	
	PrivateKey privateKey = null;
	
	public void init(PrivateKey privateKey) throws AXSecurityException {
		this.privateKey = privateKey;
	}
	
	public void init(Object contents) throws AXSecurityException {
		if (contents instanceof PrivateKey) {
			init((PrivateKey)contents);
		} else {
			// The message names the class of the rejected object.
			throw new AXSecurityException("Unsupported object type: " + contents.getClass().getName());
		}
	}

	public PrivateKey getPrivateKey() throws AXSecurityException {
		return privateKey;
	}

	public Object getContents() throws AXSecurityException {
		return privateKey;
	}

}
