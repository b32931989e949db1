/*
 * Stand-in for the older host's repository API: no repository or store of the requested id.
 */
package org.sonatype.nexus.proxy;

public class NoSuchResourceStoreException
    extends Exception
{
  public NoSuchResourceStoreException(final String message) {
    super(message);
  }

  public NoSuchResourceStoreException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
