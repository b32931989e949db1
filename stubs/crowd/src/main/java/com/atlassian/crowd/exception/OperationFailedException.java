/*
 * Stand-in for the Crowd client library (no registry serves it): the call to the server failed.
 */
package com.atlassian.crowd.exception;

public class OperationFailedException
    extends Exception
{
  public OperationFailedException(final String message) {
    super(message);
  }

  public OperationFailedException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
