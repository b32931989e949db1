/*
 * Stores and reads Composer content for one repository through the format store manager qualified
 * as composer. get finds an asset by path and returns its downloadable content. putManifest stores
 * the index or a metadata file as an asset without a component. put ingests an archive, reads its
 * composer.json attributes and saves it under a vendor/package/version component.
 */
package com.telralix.nexus.repository.composer.internal.facets;

import com.telralix.nexus.repository.composer.internal.AssetKind;
import com.telralix.nexus.repository.composer.internal.ComposerFormat;
import com.telralix.nexus.repository.composer.internal.ComposerPaths;
import com.telralix.nexus.repository.composer.internal.ComposerZipAttributesExtractor;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under the composer format name and prototype-scoped, so each repository that attaches
 * it gets its own instance.
 */
@Component
@Qualifier(ComposerFormat.NAME)
@Scope("prototype")
public class ComposerContentFacetImpl
    extends ContentFacetSupport
    implements ComposerContentFacet
{
  private final ComposerZipAttributesExtractor attributesExtractor;

  @Inject
  public ComposerContentFacetImpl(
      @Qualifier(ComposerFormat.NAME) final FormatStoreManager formatStoreManager,
      final ComposerZipAttributesExtractor attributesExtractor)
  {
    // The store manager qualified as composer supplies the stores behind assets(), components()
    // and blobs().
    super(formatStoreManager);
    this.attributesExtractor = attributesExtractor;
  }

  @Override
  public Optional<Content> get(final String path) {
    // Empty when no asset has this exact path.
    return assets().path(path).find().map(FluentAsset::download);
  }

  /**
   * The archive's composer.json attributes are kept with the coordinates of the path, which win over the
   * archive's own version.
   */
  @Override
  public FluentAsset put(final String path, final Map<String, String> tokens, final Payload payload)
      throws IOException
  {
    // The payload is copied into a temporary blob hashed with every supported algorithm; the try
    // block closes it once the asset is saved or saving fails.
    try (TempBlob blob = blobs().ingest(payload, HashAlgorithm.ALL_HASH_ALGORITHMS.values())) {
      // Copied into a HashMap so the path coordinates can be added over the extracted values
      // without changing the extractor's map.
      Map<String, Object> attributes = new HashMap<>(attributesExtractor.getAttributes(blob));
      attributes.put("vendor", tokens.get("vendor"));
      attributes.put("package", tokens.get("package"));
      attributes.put("version", tokens.get("version"));
      // getOrCreate reuses an existing component with the same namespace, name and version, so a
      // second archive for vendor acme, package util, version 1.0.0 joins the same component.
      FluentComponent component = components().name(tokens.get("package")).namespace(tokens.get("vendor"))
          .version(tokens.get("version")).getOrCreate();
      // The asset kind here is always ZIP, whatever the path.
      return assets().path(path).kind(AssetKind.ZIP.name()).component(component).blob(blob)
          .attributes(ComposerFormat.NAME, attributes).save();
    }
  }

  @Override
  public FluentAsset putManifest(final String path, final Payload payload) throws IOException {
    // Only a path equal to PATH_PACKAGES is the index; any other path, such as a package's
    // metadata path, is stored as MANIFEST. Neither kind gets a component.
    AssetKind kind = ComposerPaths.PATH_PACKAGES.equals(path) ? AssetKind.PACKAGES : AssetKind.MANIFEST;
    try (TempBlob blob = blobs().ingest(payload, HashAlgorithm.ALL_HASH_ALGORITHMS.values())) {
      return assets().path(path).kind(kind.name()).blob(blob).save();
    }
  }
}
