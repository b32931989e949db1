/*
 * Stand-in for the host's repository REST API: the size metrics of repositories, counted again when their
 * content changes.
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.Optional;

public interface RepositoryMetricsService
{
  Optional<RepositoryMetricsDTO> get(String repositoryName);

  /**
   * Counts again the metrics of the repositories whose content changed.
   */
  void runUpdate();
}
