/*
 * Stand-in for the older host's configuration: changes the configuration as it is loaded.
 */
package org.sonatype.nexus.configuration.application;

import org.sonatype.nexus.configuration.model.Configuration;

public interface ConfigurationModifier
{
  /**
   * True when the configuration was changed (and is to be saved).
   */
  boolean apply(Configuration configuration);
}
