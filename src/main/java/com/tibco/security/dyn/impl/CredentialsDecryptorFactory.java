/*
 * Adds nothing to DecryptorFactoryImpl; construction hands the callback handler and factory
 * parameters straight to it.
 */
package com.tibco.security.dyn.impl;

import javax.security.auth.callback.CallbackHandler;

public class CredentialsDecryptorFactory extends DecryptorFactoryImpl
{
    public CredentialsDecryptorFactory(CallbackHandler handler, Object[] factoryParams)
    {
        super(handler, factoryParams);
    }
}
