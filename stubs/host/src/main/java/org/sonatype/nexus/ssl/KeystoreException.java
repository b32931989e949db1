/*
 * Stand-in for the host's SSL API: the trust store could not be read or written.
 */
package org.sonatype.nexus.ssl;

public class KeystoreException
    extends Exception
{
  public KeystoreException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
