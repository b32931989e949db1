/*
 * Stand-in for the older host's repository API: the remote storage of a proxy failed.
 */
package org.sonatype.nexus.proxy;

public class RemoteStorageException
    extends StorageException
{
  public RemoteStorageException(final String message) {
    super(message);
  }

  public RemoteStorageException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
