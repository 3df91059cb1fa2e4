package com.tibco.security.dyn.A;

import com.tibco.security.dyn.DecryptorFactory;

import javax.security.auth.callback.CallbackHandler;

public class Object extends DecryptorFactory
{
    /**
     * The parameter type spells out java.lang.Object because this class's own name shadows it.
     */
    public Object(CallbackHandler handler, java.lang.Object[] factoryParams)
    {
    }
}
