/*
 * Stand-in for the host's crypto: a value could not be encrypted or decrypted.
 */
package org.sonatype.nexus.crypto.internal.error;

public class CipherException
    extends RuntimeException
{
  public CipherException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
