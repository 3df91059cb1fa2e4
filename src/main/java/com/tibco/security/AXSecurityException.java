package com.tibco.security;

/**
 * The checked exception thrown by the security library; it wraps the
 * vendor's or the JDK's exception where there is one.
 */
public class AXSecurityException extends Exception
{
    private static final long serialVersionUID = -4474937823425412871L;

    public AXSecurityException(String msg)
    {
        super(msg);
    }

    /**
     * The message becomes the nested exception's toString, or null when nested is null.
     */
    public AXSecurityException(Throwable nested)
    {
        super(nested);
    }

    public AXSecurityException(String msg, Throwable nested)
    {
        super(msg, nested);
    }
}
