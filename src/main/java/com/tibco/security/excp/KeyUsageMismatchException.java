/*
 * Signals that a certificate's key usage does not fit the requested security operation; the
 * constructors without a message argument fall back to ERROR_MESSAGE.
 */
package com.tibco.security.excp;

import com.tibco.security.AXSecurityException;

public class KeyUsageMismatchException extends AXSecurityException
{
  private static final long serialVersionUID = 2618946422580207792L;
  static final String ERROR_MESSAGE = "Key Usage in the certificate mismatch the security operation";

  public KeyUsageMismatchException()
  {
    super(ERROR_MESSAGE);
  }

  public KeyUsageMismatchException(String msg)
  {
    super(msg);
  }

  /**
   * Keeps the default text while still attaching the cause.
   */
  public KeyUsageMismatchException(Exception nested)
  {
    super(ERROR_MESSAGE, nested);
  }

  public KeyUsageMismatchException(String msg, Exception nested)
  {
    super(msg, nested);
  }
}
