// Stand-in for the Entrust toolkit's com.entrust.toolkit.exceptions.UserException: a failure of a User operation.
package com.entrust.toolkit.exceptions;

public class UserException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserException(String message, Throwable cause) {
        super(message, cause);
    }
}
