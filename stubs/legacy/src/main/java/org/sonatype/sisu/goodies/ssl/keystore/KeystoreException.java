/*
 * Stand-in for the older host's goodies library: a key store could not be read, written or searched.
 */
package org.sonatype.sisu.goodies.ssl.keystore;

public class KeystoreException
    extends Exception
{
  public KeystoreException(final String message) {
    super(message);
  }

  public KeystoreException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
