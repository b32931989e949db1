/*
 * Stand-in for the host's fluent content API: the assets of a repository.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.content.Asset;

public interface FluentAssets
{
  FluentAssetBuilder path(String path);

  Optional<FluentAsset> find(EntityId id);

  FluentAsset with(Asset asset);

  Continuation<FluentAsset> browse(int limit, @Nullable String continuationToken);

  /**
   * A page of the assets with their components and blobs at hand (the stand-in's assets always have them).
   */
  default Continuation<FluentAsset> browseEager(final int limit, @Nullable final String continuationToken) {
    return browse(limit, continuationToken);
  }

  /**
   * How many assets the repository has.
   */
  default int count() {
    return (int) org.sonatype.nexus.common.entity.Continuations.streamOf(this::browse).count();
  }
}
