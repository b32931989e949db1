/*
 * Stores, fetches and deletes Cargo assets through the content store selected by the "cargo"
 * qualifier. Both put methods ingest the payload into a temporary blob that holds the SHA-1,
 * SHA-256 and MD5 digests, save an asset linked to a component, mark it cached and return
 * downloadable content. Manifest assets use the path as the component name. Crate assets get a
 * component with name and version, plus attributes read from the blob. The write policy keeps
 * manifests rewritable even when a repository allows only one write.
 */
package com.telralix.nexus.repository.cargo.internal.facets.impl;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.cargo.internal.AssetKind;
import com.telralix.nexus.repository.cargo.internal.CargoZipAttributesExtractor;
import com.telralix.nexus.repository.cargo.internal.facets.CargoContentFacet;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Cargo's implementation of a {@link ContentFacet}.
 */
@Component
@Qualifier("cargo")
@Scope(SCOPE_PROTOTYPE)
public class CargoContentFacetImpl
    extends ContentFacetSupport
    implements CargoContentFacet
{
  /**
   * Reads the crate archive in a blob to build the "cargo" attribute map stored on crate assets.
   */
  private final CargoZipAttributesExtractor cargoZipAttributesExtractor;

  @Inject
  public CargoContentFacetImpl(
      @Qualifier("cargo") final FormatStoreManager formatStoreManager,
      final CargoZipAttributesExtractor cargoZipAttributesExtractor)
  {
    super(formatStoreManager);
    this.cargoZipAttributesExtractor = Preconditions.checkNotNull(cargoZipAttributesExtractor);
  }

  /**
   * Finds the asset at the exact path and opens it for download. A missing asset yields an empty
   * Optional.
   */
  @Override
  public Optional<Content> get(final String path)
  {
    return assets().path(path).find().map(FluentAsset::download);
  }

  /**
   * The temporary blob is closed when the try block ends, after save has attached it to the asset.
   * The path doubles as the component name, so each manifest path has its own component.
   */
  @Override
  public Content put(final String path, final Payload content) throws IOException {
    try (TempBlob blob = blobs().ingest(content, HASHING)) {
      return assets().path(path).kind(AssetKind.MANIFEST.name())
          .component(components().name(path).getOrCreate())
          .blob(blob)
          .save()
          .markAsCached(content)
          .download();
    }
  }

  /**
   * The attributes are extracted from the blob before save, so the crate archive is read while the
   * temporary blob is still open.
   */
  @Override
  public Content put(final String path, final String name, final String version, final Payload content) throws IOException {
    try (TempBlob blob = blobs().ingest(content, HASHING)) {
      return assets().path(path).kind(AssetKind.CRATE.name()).kind(AssetKind.CRATE.name())
          .component(components().name(name).version(version).getOrCreate())
          .attributes("cargo", cargoZipAttributesExtractor.extractAttributes(blob, name, version))
          .blob(blob)
          .save()
          .markAsCached(content)
          .download();
    }
  }

  /**
   * Returns the result of FluentAsset.delete when the asset is found, otherwise false.
   */
  @Override
  public boolean delete(final String path) {
    return assets().path(path)
        .find()
        .map(FluentAsset::delete)
        .orElse(false);
  }

  /**
   * Only ALLOW_ONCE is changed, and only for MANIFEST assets, which get ALLOW. For example,
   * ALLOW_ONCE with a CRATE asset stays ALLOW_ONCE. DENY and ALLOW pass through unchanged. This
   * lets a manifest such as the group's config.json be stored again while crates are still written
   * once.
   */
  @Override
  protected WritePolicy writePolicy(final Asset asset) {
    WritePolicy configuredWritePolicy = super.writePolicy(asset);
    if (WritePolicy.ALLOW_ONCE == configuredWritePolicy) {
      String assetKind = asset.kind();
      if (StringUtils.equals(AssetKind.MANIFEST.name(), assetKind)) {
        return WritePolicy.ALLOW;
      }
    }
    return configuredWritePolicy;
  }
}
