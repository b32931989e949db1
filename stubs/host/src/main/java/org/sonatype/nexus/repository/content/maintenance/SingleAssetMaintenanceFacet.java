/*
 * Stand-in for the host's maintenance facet: deletes one asset at a time. It is the facet a recipe gets when it
 * asks for this type (a format's subclass is asked for by its own type).
 */
package org.sonatype.nexus.repository.content.maintenance;

import java.util.HashSet;
import java.util.Set;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;

@org.springframework.stereotype.Component
@Primary
@Scope("prototype")
public class SingleAssetMaintenanceFacet
    extends FacetSupport
    implements ContentMaintenanceFacet
{
  /**
   * The paths deleted.
   */
  @Override
  public Set<String> deleteComponent(final Component component) {
    FluentComponent fluent = facet(ContentFacet.class).components().with(component);
    Set<String> paths = new HashSet<>();
    fluent.assets().forEach(asset -> paths.addAll(deleteAsset(asset)));
    fluent.delete();
    return paths;
  }

  public Set<String> deleteAsset(final Asset asset) {
    FluentAsset fluent = facet(ContentFacet.class).assets().with(asset);
    return fluent.delete() ? Set.of(fluent.path()) : Set.of();
  }
}
