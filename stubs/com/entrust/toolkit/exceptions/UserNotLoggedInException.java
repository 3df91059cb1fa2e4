// Stand-in for the Entrust toolkit's com.entrust.toolkit.exceptions.UserNotLoggedInException: the User is not logged in.
package com.entrust.toolkit.exceptions;

public class UserNotLoggedInException extends UserException {
    private static final long serialVersionUID = 1L;

    public UserNotLoggedInException(String message, Throwable cause) {
        super(message, cause);
    }
}
