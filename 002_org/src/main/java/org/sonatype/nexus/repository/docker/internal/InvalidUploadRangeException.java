package org.sonatype.nexus.repository.docker.internal;

/**
 * A chunk of a blob upload that does not start where the upload stands.
 */
public class InvalidUploadRangeException
    extends Exception
{
  public InvalidUploadRangeException(final String message) {
    super(message);
  }
}
