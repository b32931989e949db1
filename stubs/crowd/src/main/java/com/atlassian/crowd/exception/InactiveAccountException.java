/*
 * Stand-in for the Crowd client library (no registry serves it): the user's account is inactive.
 */
package com.atlassian.crowd.exception;

public class InactiveAccountException
    extends Exception
{
  public InactiveAccountException(final String message) {
    super(message);
  }

  public InactiveAccountException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
