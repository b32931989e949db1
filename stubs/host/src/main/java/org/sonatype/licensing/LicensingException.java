/*
 * Stand-in for the host's licensing library: the exception its checks throw.
 */
package org.sonatype.licensing;

public class LicensingException
    extends Exception
{
  public LicensingException(final String message) {
    super(message);
  }

  public LicensingException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
