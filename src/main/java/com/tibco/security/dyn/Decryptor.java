package com.tibco.security.dyn;

import javax.security.auth.Destroyable;

/**
 * A decryption service for the {@link com.tibco.security.dyn} package.
 * Clients access this service via the {@link com.tibco.security.dyn.DecryptorFactory} class.
 * <p/>
 * After using the <code>Decryptor</code>, applications should
 * {@linkplain #destroy() destroy} the underlying resources by calling the
 * destroy method.
 *
 * @see DecryptorFactory
 * @see Encryptor
 */
public interface Decryptor extends Destroyable {
    /**
     * Decrypt an 'encrypted' property value, returning a {@code char[]}
     * containing the "real" value of the property.
     *
     * @param encrypted the 'encrypted' {@link String} to decrypt
     * @return a {@code char[]} constructed from the decrypted data
     */
    char[] decrypt(String encrypted);

    /**
     * Return a <i>key</i> for local use.
     * note: this key is sensitive, and should be managed accordingly.
     *
     * @return the local key
     * @throws UnsupportedOperationException if this <code>Decryptor</code> does not support a local key
     */
    String getKeyForLocal() throws UnsupportedOperationException;
}
