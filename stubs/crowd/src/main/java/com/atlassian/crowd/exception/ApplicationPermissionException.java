/*
 * Stand-in for the Crowd client library (no registry serves it): the application may not do the call.
 */
package com.atlassian.crowd.exception;

public class ApplicationPermissionException
    extends Exception
{
  public ApplicationPermissionException(final String message) {
    super(message);
  }

  public ApplicationPermissionException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
