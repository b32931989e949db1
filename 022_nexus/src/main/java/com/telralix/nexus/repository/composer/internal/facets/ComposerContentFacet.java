package com.telralix.nexus.repository.composer.internal.facets;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

/**
 * Composer content: the packages index and package metadata as stored, and package archives with their
 * component.
 */
@Facet.Exposed
public interface ComposerContentFacet
    extends ContentFacet
{
  Optional<Content> get(String path);

  /**
   * Stores a package archive at the path; the tokens (vendor, package, version) name its component.
   */
  FluentAsset put(String path, Map<String, String> tokens, Payload payload) throws IOException;

  /**
   * Stores the packages index or a package's metadata at the path.
   */
  FluentAsset putManifest(String path, Payload payload) throws IOException;
}
