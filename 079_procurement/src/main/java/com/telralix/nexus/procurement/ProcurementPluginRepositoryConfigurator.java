/*
 * Extends the repository customizer contract with a way to detach procurement request handling
 * from a repository.
 */
package com.telralix.nexus.procurement;

import org.sonatype.nexus.plugins.RepositoryCustomizer;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * A post-configurator API for Procurement plugin.
 */
public interface ProcurementPluginRepositoryConfigurator
    extends RepositoryCustomizer
{
  void removeRequestProcessor(final Repository repository);
}
