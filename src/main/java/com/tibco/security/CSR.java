package com.tibco.security;

import com.tibco.security.impl.certs.SecurityConfig;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a key pair together with a PKCS#10 certificate request or a
 * self-signed certificate for it.
 */
public abstract class CSR
{
    /**
     * Shared by the vendor subclasses, which all log under the CSR name.
     */
    protected static final Logger logger = LoggerFactory.getLogger(CSR.class);

    /**
     * @return the certificate request generator of the security vendor
     * @throws AXSecurityException if the vendor has none
     */
    public static CSR getInstance() throws AXSecurityException
    {
        // The vendor chosen in SecurityConfig supplies the implementation. The key getters return
        // the pair from a generate call, so keep the same instance between generating and reading
        // keys.
        return SecurityConfig.getInstance().allocateCSR();
    }

    /**
     * Generates a key pair and a PKCS#10 request for its public key.
     *
     * @param password protects the generated private key
     * @param keySize the key size in bits
     * @param keyAlg the key algorithm, for example RSA
     * @param dname the subject of the request
     * @return the DER encoding of the request
     * @throws AXSecurityException security exception
     */
    public abstract byte[] generateCSR(char[] password, int keySize, String keyAlg, DN dname)
        throws AXSecurityException;

    /**
     * Generates a key pair and a self-signed certificate for it.
     *
     * @param password protects the generated private key
     * @param keySize the key size in bits
     * @param keyAlg the key algorithm, for example RSA
     * @param dname the subject and issuer of the certificate
     * @param start the start of the validity
     * @param end the end of the validity
     * @param serialNumber the serial number
     * @return the certificate
     * @throws AXSecurityException security exception
     */
    public abstract Cert generateSelfSignedCert(char[] password, int keySize, String keyAlg, DN dname,
        Date start, Date end, BigInteger serialNumber) throws AXSecurityException;

    /**
     * @return the generated private key, shrouded with the password given
     */
    public abstract ShroudedPK getPrivateKey();

    /**
     * @return the generated public key
     */
    public abstract PublicKey getPublicKey();
}
