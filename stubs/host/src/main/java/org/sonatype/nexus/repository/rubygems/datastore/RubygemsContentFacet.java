/*
 * Stand-in for the host's RubyGems format: the content of a RubyGems repository (the stand-in's RubyGems hosted
 * recipe attaches it).
 */
package org.sonatype.nexus.repository.rubygems.datastore;

import java.io.IOException;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.marshal.GemSpecification;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

@Facet.Exposed
public interface RubygemsContentFacet
    extends ContentFacet
{
  FluentAsset restoreGem(String path, GemCoordinate coordinate, Payload payload) throws IOException;

  FluentComponent getOrCreateGemComponent(GemCoordinate coordinate);

  FluentAsset getOrCreateGemspecAsset(FluentComponent component, GemCoordinate coordinate);

  FluentAsset updateAsset(FluentAsset asset, Payload payload) throws IOException;

  FluentAsset restoreAsset(String path, AssetKind kind, Payload payload) throws IOException;

  /**
   * Stores the gem of the payload; the content's attributes carry its parsed {@link GemSpecification}.
   */
  Content putGem(Payload payload) throws IOException;

  void putGemSpec(GemSpecification gemSpecification) throws IOException;

  boolean deleteGem(String path) throws IOException;
}
