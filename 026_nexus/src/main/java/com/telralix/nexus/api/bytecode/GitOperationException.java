/*
 * Checked exception that the git client methods declare, created with or without a cause.
 */
package com.telralix.nexus.api.bytecode;

/**
 * A git operation failed.
 */
public class GitOperationException
    extends Exception
{
  public GitOperationException(final String message) {
    super(message);
  }

  public GitOperationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
