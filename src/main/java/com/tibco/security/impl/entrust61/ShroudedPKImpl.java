/*
 * Holds a private key as the encoded bytes of a PKCS#8 EncryptedPrivateKeyInfo. Each init variant
 * fills encodedKeyBytes: one copies raw stream bytes, one encrypts a PK with a password-based
 * algorithm, and one takes an existing EncryptedPrivateKeyInfo. getPrivateKey parses those bytes
 * again and decrypts them with the password, and getBytes returns them, so an init must run first.
 */
package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;
import com.tibco.security.ShroudedPK;
import com.tibco.security.impl.certs.SecurityConfig;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShroudedPKImpl implements ShroudedPK
{
    /**
     * Null until an init runs; the last init call wins.
     */
    byte[] encodedKeyBytes = null;
    
    public void init(InputStream in)
        throws IOException, AXSecurityException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        BufferedInputStream bufIn = new BufferedInputStream(in);
        int ch;
        // Bytes are stored unparsed, so malformed input only fails later in getPrivateKey.
        while ((ch = bufIn.read()) != -1) { bout.write(ch); }
        encodedKeyBytes = bout.toByteArray();
    }

    public void init(PK pk, char[] password, int algorithm)
        throws AXSecurityException
    {
        // Create the EncryptedPrivateKeyInfo object, populated with a
        // clear PrivateKeyInfo object. Then encrypt it with the selected
        // algorithm, the password, and 2000 iterations.
        
        EncryptedPrivateKeyInfo encKeyInfo = new EncryptedPrivateKeyInfo(pk.getPrivateKey());
        AlgorithmID algID = null;
        try {
        	// Codes map as 0 to MD5/DES, 1 to SHA with 40-bit RC2 and 2 to SHA with three-key
        	// Triple DES; any other code throws.
        	if (algorithm == 0) {
        		algID = AlgorithmID.pbeWithMD5AndDES_CBC;
        	}
        	else if (algorithm == 1) {
        		algID = AlgorithmID.pbeWithSHAAnd40BitRC2_CBC;
        	}
        	else if (algorithm == 2) {
        		algID = AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC;
        	}
        	else {
                throw new AXSecurityException("unsupported algorithm id: " + algorithm);
        	}
        	// 2000 is the PBE iteration count, and the salt comes from SecurityConfig's
        	// SecureRandom.
        	encKeyInfo.encrypt(password, algID, SecurityConfig.getInstance().getSecureRandom(), 2000);
            encodedKeyBytes = encKeyInfo.getEncoded();
        }
        catch(Exception e) {
            // Also wraps the unsupported-algorithm AXSecurityException thrown inside the try.
            throw new AXSecurityException(e);
        }
    }

    public void init(Object keyObject)
        throws AXSecurityException
    {
        if (keyObject instanceof EncryptedPrivateKeyInfo) {
            encodedKeyBytes = ((EncryptedPrivateKeyInfo)keyObject).getEncoded();
        }
        else {
            // A null keyObject fails here with a NullPointerException from getClass.
            throw new AXSecurityException("Unsupported object type: " + keyObject.getClass().getName());
        }
    }

    public PK getPrivateKey(char[] password)
        throws AXSecurityException
    {
    	PK pk;
    	try {
	    	EncryptedPrivateKeyInfo encKeyInfo = new EncryptedPrivateKeyInfo(encodedKeyBytes);
	    	java.security.PrivateKey privKey = encKeyInfo.decrypt(password);
	    	pk = PKFactory.createPK(privKey);
    	}
    	catch(Exception e) {
    		throw new AXSecurityException(e);
    	}
    	return pk;
    }

    public byte[] getBytes()
        throws AXSecurityException
    {
        // Returns the internal array itself, so changes made by the caller alter what
        // getPrivateKey later decrypts.
        return encodedKeyBytes;
    }
    

}
