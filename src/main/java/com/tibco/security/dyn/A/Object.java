package com.tibco.security.dyn.A;

import com.tibco.security.dyn.impl.DecryptorFactoryImpl;

import javax.security.auth.callback.CallbackHandler;

public class Object extends DecryptorFactoryImpl
{
    /**
     * The parameter type spells out java.lang.Object because this class's own name shadows it.
     */
    public Object(CallbackHandler handler, java.lang.Object[] factoryParams)
    {
        super(handler, factoryParams);
    }
}
