/*
 * Stand-in for the host's repository API: a repository, known by its name and configuration, made of the facets
 * its format's recipe attached.
 */
package org.sonatype.nexus.repository;

import java.util.Optional;

import org.sonatype.nexus.repository.config.Configuration;

public interface Repository
{
  String getName();

  Configuration getConfiguration();

  Format getFormat();

  Type getType();

  String getUrl();

  void attach(Facet facet) throws Exception;

  <T extends Facet> T facet(Class<T> type);

  <T extends Facet> Optional<T> optionalFacet(Class<T> type);

  /**
   * Whether the repository's facets are started (it serves requests).
   */
  boolean isStarted();
}
