/*
 * Stand-in for the older dependency resolver of the host (its own Aether line): a version that
 * cannot be parsed.
 */
package org.sonatype.aether.version;

public class InvalidVersionSpecificationException
    extends Exception
{
  public InvalidVersionSpecificationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
