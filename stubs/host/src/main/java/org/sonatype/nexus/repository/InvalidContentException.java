/*
 * Stand-in for the host's refusal of content that breaks its format's rules (answered 400 by the view).
 */
package org.sonatype.nexus.repository;

public class InvalidContentException
    extends RuntimeException
{
  public InvalidContentException(final String message) {
    super(message);
  }

  public InvalidContentException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
