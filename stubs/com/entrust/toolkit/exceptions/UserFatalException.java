// Stand-in for the Entrust toolkit's com.entrust.toolkit.exceptions.UserFatalException: the profile cannot be read or written.
package com.entrust.toolkit.exceptions;

public class UserFatalException extends UserException {
    private static final long serialVersionUID = 1L;

    public UserFatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
