/*
 * Stand-in for the host's maintenance facet: deletes one asset at a time.
 */
package org.sonatype.nexus.repository.content.maintenance;

import java.util.Set;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;

public class SingleAssetMaintenanceFacet
    extends FacetSupport
{
  /**
   * The paths deleted.
   */
  public Set<String> deleteAsset(final Asset asset) {
    FluentAsset fluent = facet(ContentFacet.class).assets().with(asset);
    return fluent.delete() ? Set.of(fluent.path()) : Set.of();
  }
}
