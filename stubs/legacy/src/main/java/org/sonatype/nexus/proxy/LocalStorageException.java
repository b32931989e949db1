/*
 * Stand-in for the older host's repository API: the local storage of a repository failed.
 */
package org.sonatype.nexus.proxy;

import java.io.IOException;

public class LocalStorageException
    extends IOException
{
  public LocalStorageException(final String message) {
    super(message);
  }

  public LocalStorageException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
