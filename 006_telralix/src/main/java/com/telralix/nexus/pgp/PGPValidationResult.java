/*
 * Outcome of a signature check with no setters. It is either the shared SUCCESS instance or a
 * failure from newFailure with a required cause and an optional message.
 */
package com.telralix.nexus.pgp;

public class PGPValidationResult
{
  public PGPValidationFailure getCause() {
    return cause;
  }

  /**
   * One instance serves every success, with null message and null cause, so isSignatureValid is
   * the test to use.
   */
  public final static PGPValidationResult SUCCESS = new PGPValidationResult(true, null, null);

  /**
   * A null cause throws NullPointerException; the message may be null.
   */
  public final static PGPValidationResult newFailure(final PGPValidationFailure cause, final String message) {
    if(cause==null) {
      throw new NullPointerException("cause");
    }
    return new PGPValidationResult(false, message, cause);
  }

  private PGPValidationResult(final boolean signatureValid,
                              final String message,
                              final PGPValidationFailure cause)
  {
    this.signatureValid = signatureValid;
    this.message = message;
    this.cause = cause;
  }

  private String message;
  private boolean signatureValid;
  private PGPValidationFailure cause;

  public String getMessage() {
    return message;
  }

  public boolean isSignatureValid() {
    return signatureValid;
  }
}
