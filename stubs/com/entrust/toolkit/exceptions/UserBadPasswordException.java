// Stand-in for the Entrust toolkit's com.entrust.toolkit.exceptions.UserBadPasswordException: the password does not open the profile.
package com.entrust.toolkit.exceptions;

public class UserBadPasswordException extends UserException {
    private static final long serialVersionUID = 1L;

    public UserBadPasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
