/*
 * Stand-in for the older host's repository API: an operation the storage of a repository does not offer (for
 * example a write into a read-only one).
 */
package org.sonatype.nexus.proxy.storage;

public class UnsupportedStorageOperationException
    extends Exception
{
  public UnsupportedStorageOperationException(final String message) {
    super(message);
  }
}
