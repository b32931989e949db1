/*
 * Stand-in for the host's content API: a package version of a repository (namespace, name, version).
 */
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public interface Component
    extends RepositoryContent
{
  String namespace();

  String name();

  String kind();

  String version();

  /**
   * The component's coordinates as told to users: namespace/name/version.
   */
  default String toStringExternal() {
    return (namespace() == null || namespace().isEmpty() ? "" : namespace() + "/") + name() + "/" + version();
  }

  NestedAttributesMap attributes();

  OffsetDateTime created();

  OffsetDateTime lastUpdated();
}
