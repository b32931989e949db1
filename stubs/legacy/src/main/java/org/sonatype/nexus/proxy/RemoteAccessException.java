/*
 * Stand-in for the older host's repository API: the remote of a proxy refused access (credentials,
 * forbidden).
 */
package org.sonatype.nexus.proxy;

public class RemoteAccessException
    extends RemoteStorageException
{
  public RemoteAccessException(final String message) {
    super(message);
  }
}
