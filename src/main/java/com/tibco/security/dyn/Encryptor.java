package com.tibco.security.dyn;

import com.tibco.security.AXSecurityException;

import java.security.cert.X509Certificate;

import javax.security.auth.Destroyable;

/**
 * An encryption service for the {@link com.tibco.security.dyn} package.
 * Clients access this service via the {@link com.tibco.security.dyn.EncryptorFactory} class.
 * <p/>
 * After using the <code>Encryptor</code>, applications should
 * destroy the underlying resources by calling the
 * destroy methods.
 *
 * @see EncryptorFactory
 * @see Decryptor
 */
public interface Encryptor extends Destroyable {
    /**
     * Encrypt a {@code char[]} containing a 'real' property
     * value, producing a {@code String} with the encrypted data.
     *
     * @param clear {@code char[]} containing the data to encrypt
     * @return a {@code String} containing the encrypted data
     */
    String encrypt(char[] clear);

    /**
     * Return a <i>key</i> for local use.
     *
     * @return the local key
     * @throws UnsupportedOperationException if this <code>Encryptor</code> does not support a local key
     */
    String getKeyForLocal() throws UnsupportedOperationException;

    /**
     * Get a {@code byte[]} containing key material for the recipient
     * identified by {@code certificate}.
     *
     * @param certificate the encryption public key certificate for the recipient
     * @return the key material for the recipient
     * @throws AXSecurityException           if the operation cannot be performed
     * @throws UnsupportedOperationException if this <code>Encryptor</code> does not support remote keys
     */
    byte[] getKeyForRemote(X509Certificate certificate)
            throws AXSecurityException, UnsupportedOperationException;

}
