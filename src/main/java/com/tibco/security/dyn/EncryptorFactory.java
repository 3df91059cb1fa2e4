package com.tibco.security.dyn;

import com.tibco.security.dyn.impl.EncryptorFactoryImpl;

import javax.security.auth.callback.CallbackHandler;

/**
 * A factory for {@link Encryptor}s.
 *
 * @see DecryptorFactory
 */
public abstract class EncryptorFactory {
    /**
     * Returns an <code>EncryptorFactory</code> that is not locally derived.
     */
    public static EncryptorFactory newRandomInstance() {
        // false selects a random key, as opposed to one derived locally in newLocallyDerived.
        return new EncryptorFactoryImpl(false);
    }


    /**
     * Returns an <code>EncryptorFactory</code> that is initialized from the
     * given callback handler and options.
     *
     * @param initializer callbacks used to initialize the factory
     * @param options     objects used by <code>initializer</code>
     * @return an <code>EncryptorFactory</code>
     */
    public static EncryptorFactory newInstance(
            CallbackHandler initializer, Object... options) {
        // The handler and options are passed through, and the implementation interprets them.
        return new EncryptorFactoryImpl(initializer, options);
    }


    /**
     * Returns a locally derived <code>EncryptorFactory</code>.
     *
     * @return an <code>EncryptorFactory</code>
     */
    public static EncryptorFactory newLocallyDerived() {
        // true asks the implementation to derive the key locally instead of generating a random
        // one.
        return new EncryptorFactoryImpl(true);
    }


    /**
     * Returns a new <code>Encryptor</code> initialized with the
     * state associated with this factory.
     *
     * @return the new <code>Encryptor</code>
     */
    public abstract Encryptor newEncryptor();

}
