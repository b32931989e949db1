/*
 * Stand-in for the host's content API: a stored file of a repository, at a path, maybe of a component and
 * with a blob.
 */
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public interface Asset
    extends RepositoryContent
{
  String path();

  String kind();

  Optional<Component> component();

  Optional<AssetBlob> blob();

  NestedAttributesMap attributes();

  /**
   * The attributes under the key (for example a format's), made empty when absent.
   */
  default NestedAttributesMap attributes(final String key) {
    return attributes().child(key);
  }

  default boolean hasBlob() {
    return blob().isPresent();
  }

  OffsetDateTime created();

  OffsetDateTime lastUpdated();

  /**
   * When the asset was last downloaded, if ever.
   */
  default Optional<OffsetDateTime> lastDownloaded() {
    return Optional.empty();
  }
}
