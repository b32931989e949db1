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
}
