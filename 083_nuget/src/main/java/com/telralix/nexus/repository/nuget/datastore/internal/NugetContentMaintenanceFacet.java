/*
 * Deletes NuGet components and assets through the single-asset maintenance support, then refreshes
 * aggregate package information for the affected component in this repository. In both methods the
 * deletion runs first, so the refresh sees the state after removal. The deleted paths from the
 * parent call are returned unchanged.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import java.util.Set;

import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.maintenance.SingleAssetMaintenanceFacet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * A specialization of the {@link org.sonatype.nexus.repository.content.maintenance.ContentMaintenanceFacet} for Nuget content.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class NugetContentMaintenanceFacet
    extends SingleAssetMaintenanceFacet
{
  private final NugetMaintainAggregateInfo nugetMaintainAggregateInfo;

  @Autowired
  public NugetContentMaintenanceFacet(final NugetMaintainAggregateInfo nugetMaintainAggregateInfo) {
    this.nugetMaintainAggregateInfo = checkNotNull(nugetMaintainAggregateInfo);
  }

  @Override
  public Set<String> deleteComponent(final org.sonatype.nexus.repository.content.Component component) {
    // Deletion must finish before the refresh; otherwise the aggregate data would still count the
    // removed component.
    Set<String> deletedPaths = super.deleteComponent(component);
    nugetMaintainAggregateInfo.maintainAggregateInfo(getRepository(), component);
    return deletedPaths;
  }

  @Override
  public Set<String> deleteAsset(final Asset asset) {
    Set<String> deletedPaths = super.deleteAsset(asset);
    // Assets that have no component are deleted without any aggregate refresh.
    asset.component().ifPresent(component -> nugetMaintainAggregateInfo.maintainAggregateInfo(getRepository(), component));
    return deletedPaths;
  }
}
