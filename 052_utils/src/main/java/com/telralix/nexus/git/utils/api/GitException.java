/*
 * Checked exception for failed git operations, with a message and optionally the underlying cause.
 */
package com.telralix.nexus.git.utils.api;

/**
 * A git operation failed.
 */
public class GitException
    extends Exception
{
  public GitException(final String message) {
    super(message);
  }

  public GitException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
