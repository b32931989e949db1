package com.telralix.nexus.common.configuration.source;

/**
 * A configuration to import cannot be applied as a whole, for example roles that reference each other in a
 * cycle.
 */
public class InvalidConfigurationException
    extends RuntimeException
{
  public InvalidConfigurationException(final String message) {
    super(message);
  }
}
