/*
 * Stand-in for the older host's proxy API: a storage (local or remote) failed.
 */
package org.sonatype.nexus.proxy;

import java.io.IOException;

public class StorageException
    extends IOException
{
  public StorageException(final String message) {
    super(message);
  }

  public StorageException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
