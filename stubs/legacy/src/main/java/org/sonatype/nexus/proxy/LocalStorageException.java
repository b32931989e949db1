/*
 * Stand-in for the older host's repository API: the local storage of a repository failed.
 */
package org.sonatype.nexus.proxy;

public class LocalStorageException
    extends StorageException
{
  public LocalStorageException(final String message) {
    super(message);
  }

  public LocalStorageException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
