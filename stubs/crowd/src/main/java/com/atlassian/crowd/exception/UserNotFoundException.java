/*
 * Stand-in for the Crowd client library (no registry serves it): the server knows no user of the name.
 */
package com.atlassian.crowd.exception;

public class UserNotFoundException
    extends Exception
{
  public UserNotFoundException(final String message) {
    super(message);
  }

  public UserNotFoundException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
