/*
 * Checked exception for audit failures, built from a message, a wrapped cause, or both, each
 * passed straight to GeneralSecurityException.
 */
package com.tibco.security.audit;

import java.security.GeneralSecurityException;

public class AuditSecurityException extends GeneralSecurityException {
	private static final long serialVersionUID = 2L;

	public AuditSecurityException(String message) {
		super(message);
	}
	
	public AuditSecurityException(Exception e) {
		super(e);
	}

	public AuditSecurityException(String msg, Exception e) {
		super(msg, e);
	}
}
