/*
 * Stand-in for the older host's templates: the settings of a new repository of some kind;
 * the caller adjusts them, then creates the repository.
 */
package org.sonatype.nexus.templates.repository;

import java.io.IOException;
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.ConfigurableRepository;
import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryTemplate
{
  String getId();

  ContentClass getContentClass();

  /**
   * The role (interface name) of the repository the template creates, for example that of a group.
   */
  String getRepositoryProviderRole();

  String getRepositoryProviderHint();

  /**
   * The settings the repository will be created with.
   */
  ConfigurableRepository getConfigurableRepository();

  Repository create() throws ConfigurationException, IOException;
}
