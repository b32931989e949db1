/*
 * Stand-in for the Crowd client library (no registry serves it): the user's credential has expired.
 */
package com.atlassian.crowd.exception;

public class ExpiredCredentialException
    extends Exception
{
  public ExpiredCredentialException(final String message) {
    super(message);
  }

  public ExpiredCredentialException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
