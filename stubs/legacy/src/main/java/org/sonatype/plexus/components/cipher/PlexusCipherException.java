/*
 * Stand-in for the older host's cipher library: encrypting or decrypting failed.
 */
package org.sonatype.plexus.components.cipher;

public class PlexusCipherException
    extends Exception
{
  public PlexusCipherException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
