/*
 * Stand-in for the older host's configuration: applies the stored settings of a repository to it.
 */
package org.sonatype.nexus.configuration;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.configuration.model.CRepository;

public interface Configurator
{
  void applyConfiguration(Object target, CRepository config) throws ConfigurationException;
}
