/*
 * Stand-in for the older host's configuration library: base of its checked errors.
 */
package org.sonatype.configuration;

public class ConfigurationException
    extends Exception
{
  public ConfigurationException(final String message) {
    super(message);
  }

  public ConfigurationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
