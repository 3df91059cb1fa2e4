package com.tibco.security.impl.util;

import com.tibco.security.Cert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes debug traces to the library's debug log.
 */
public final class Debugger
{
    private static final Logger logger = LoggerFactory.getLogger(Debugger.class);

    public static void debugPrint(String msg)
    {
        logger.debug(msg);
    }

    /**
     * Writes the subject and issuer of each certificate of the chain.
     */
    public static void printCertChain(Cert[] chain)
    {
        if (!logger.isDebugEnabled())
            return;
        if (chain == null)
        {
            logger.debug("certificate chain: null");
            return;
        }
        for (int i = 0; i < chain.length; i++)
            logger.debug("cert[" + i + "] subject=" + chain[i].getSubjectDN() + " issuer=" + chain[i].getIssuerDN());
    }
}
