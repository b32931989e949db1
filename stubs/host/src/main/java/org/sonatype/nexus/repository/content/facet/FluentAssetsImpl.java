/*
 * Stand-in for the host's fluent content API: the assets of the facet's repository.
 */
package org.sonatype.nexus.repository.content.facet;

import java.util.Optional;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.mybatis.ContinuationArrayList;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.store.AssetData;

class FluentAssetsImpl
    implements FluentAssets
{
  private final ContentFacetSupport facet;

  FluentAssetsImpl(final ContentFacetSupport facet) {
    this.facet = facet;
  }

  @Override
  public FluentAssetBuilder path(final String path) {
    return new FluentAssetBuilderImpl(facet, path);
  }

  @Override
  public Optional<FluentAsset> find(final EntityId id) {
    return facet.stores().assets().readAsset(Integer.parseInt(id.getValue()))
        .filter(asset -> asset.getRepositoryId() == facet.contentRepositoryId())
        .map(asset -> new FluentAssetImpl(facet, asset));
  }

  @Override
  public FluentAsset with(final Asset asset) {
    return asset instanceof FluentAssetImpl fluent ? fluent : new FluentAssetImpl(facet, (AssetData) asset);
  }

  @Override
  public Continuation<FluentAsset> browse(final int limit, final String continuationToken) {
    ContinuationArrayList<FluentAsset> page = new ContinuationArrayList<>();
    facet.stores().assets().browseAssets(facet.contentRepositoryId(), limit, continuationToken)
        .forEach(asset -> page.add(new FluentAssetImpl(facet, asset)));
    return page;
  }
}
