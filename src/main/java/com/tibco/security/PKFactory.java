package com.tibco.security;

import com.tibco.security.impl.certs.SecurityConfig;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;

/**
 * Creates <code>PK</code> and <code>ShroudedPK</code> objects of the security vendor.
 */
public final class PKFactory
{
    /**
     * @param privKey the key to hold
     * @return the key
     * @throws AXSecurityException security exception
     */
    public static PK createPK(PrivateKey privKey) throws AXSecurityException
    {
        // Allocation and init are paired, so a returned PK is always initialized; an init failure
        // propagates.
        PK pk = SecurityConfig.getInstance().allocatePK();
        pk.init(privKey);
        return pk;
    }

    /**
     * @param is stream holding an encrypted PKCS#8 key
     * @return the encrypted key
     * @throws IOException on a read error
     * @throws AXSecurityException if the data is no encrypted key
     */
    public static ShroudedPK createShroudedPK(InputStream is) throws IOException, AXSecurityException
    {
        ShroudedPK spk = SecurityConfig.getInstance().allocateShroudedPK();
        // The stream is read but not closed here.
        spk.init(is);
        return spk;
    }

    /**
     * @param pk the key to encrypt
     * @param password the password
     * @param fileId the kind of the key
     * @return the encrypted key
     * @throws AXSecurityException security exception
     */
    public static ShroudedPK createShroudedPK(PK pk, char[] password, int fileId) throws AXSecurityException
    {
        ShroudedPK spk = SecurityConfig.getInstance().allocateShroudedPK();
        // The password is neither copied nor wiped here, so clearing it stays with the caller.
        spk.init(pk, password, fileId);
        return spk;
    }
}
