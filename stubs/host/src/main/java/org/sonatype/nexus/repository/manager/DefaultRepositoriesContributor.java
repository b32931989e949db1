/*
 * Stand-in for the host's repository manager API: repositories a format would have made on a new server.
 */
package org.sonatype.nexus.repository.manager;

import java.util.List;

import org.sonatype.nexus.repository.config.Configuration;

public interface DefaultRepositoriesContributor
{
  List<Configuration> getRepositoryConfigurations();
}
