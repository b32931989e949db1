/*
 * Maintenance facet for Swift repositories on the content datastore. Deleting an asset logs its
 * path and kind, then removes just that asset through the repository's ContentFacet and reports
 * which paths went away.
 */
package com.telralix.nexus.repository.swift.internal.proxy;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.maintenance.SingleAssetMaintenanceFacet;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Swift-specific implementation of {@link SingleAssetMaintenanceFacet} for the content datastore.
 */
@Component
@Facet.Exposed
@Scope("prototype")
public class SwiftProxyComponentMaintenanceFacet
        extends SingleAssetMaintenanceFacet
{
  public Set<String> deleteAsset(final Asset asset) {
    log.info("SwiftProxyComponentMaintenanceFacet.deleteAsset called for asset: {} with kind: {}", asset.path(), asset.kind());

    return defaultDeleteAsset(asset);
  }

  /**
   * The returned immutable set holds the asset's path only when delete() reports success, so an
   * asset that was not deleted yields an empty set.
   */
  private Set<String> defaultDeleteAsset(final Asset asset) {
    ImmutableSet.Builder<String> deletedPaths = ImmutableSet.builder();

    // The incoming asset is rebound through the repository's ContentFacet to get a fluent handle
    // that can delete it.
    FluentAsset assetToDelete = getRepository().facet(ContentFacet.class).assets().with(asset);
    if (assetToDelete.delete()) {
      deletedPaths.add(assetToDelete.path());
    }

    return deletedPaths.build();
  }
}
