/*
 * Stand-in for the host's upload API: the format cannot import a stream.
 */
package org.sonatype.nexus.repository.upload;

public class UnsupportedImportException
    extends RuntimeException
{
  public UnsupportedImportException(final String message) {
    super(message);
  }
}
