/*
 * Stand-in for the Crowd client library (no registry serves it): the user's (or the application's) name and password were refused.
 */
package com.atlassian.crowd.exception;

public class InvalidAuthenticationException
    extends Exception
{
  public InvalidAuthenticationException(final String message) {
    super(message);
  }

  public InvalidAuthenticationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
