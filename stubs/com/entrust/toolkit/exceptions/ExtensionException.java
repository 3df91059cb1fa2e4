// Stand-in for the Entrust toolkit's com.entrust.toolkit.exceptions.ExtensionException: a certificate extension does not validate (ExtensionTester).
package com.entrust.toolkit.exceptions;

public class ExtensionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExtensionException(String message, Throwable cause) {
        super(message, cause);
    }
}
