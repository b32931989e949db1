package com.telralix.nexus.repository.golang.datastore;

import java.io.IOException;

import com.telralix.nexus.repository.golang.AssetKind;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Payload;

/**
 * Content of a Go repository.
 */
@Facet.Exposed
public interface GoContentFacet
    extends ContentFacet
{
  /**
   * Stores the payload as the asset of the path and kind.
   */
  FluentAsset saveAsset(String path, Payload payload, AssetKind kind) throws IOException;
}
