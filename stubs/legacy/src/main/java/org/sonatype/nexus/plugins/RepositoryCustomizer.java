/*
 * Stand-in for the older host's plugin API: adjusts each repository the server sets up.
 */
package org.sonatype.nexus.plugins;

import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryCustomizer
{
  /**
   * True when this customizer wants to adjust the repository.
   */
  boolean isHandledRepository(Repository repository);

  void configureRepository(Repository repository) throws InvalidConfigurationException;
}
