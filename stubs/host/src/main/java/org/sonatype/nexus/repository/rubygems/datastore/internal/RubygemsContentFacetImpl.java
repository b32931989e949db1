/*
 * Stand-in for the host's RubyGems format: the content of a RubyGems hosted repository. It stores a gem, and the
 * other RubyGems files a restore hands it, at their paths and serves them back; it makes no RubyGems index.
 */
package org.sonatype.nexus.repository.rubygems.datastore.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.datastore.RubygemsContentFacet;
import org.sonatype.nexus.repository.rubygems.marshal.GemSpecification;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier(RubygemsHostedRecipe.FORMAT)
@Scope("prototype")
public class RubygemsContentFacetImpl
    extends ContentFacetSupport
    implements RubygemsContentFacet
{
  public RubygemsContentFacetImpl(@Qualifier(RubygemsHostedRecipe.FORMAT) final FormatStoreManager formatStoreManager) {
    super(formatStoreManager);
  }

  public Optional<Content> get(final String path) {
    return assets().path(path).find().map(FluentAsset::download);
  }

  /**
   * Stores the gem at the path, its name and version told by its file name.
   */
  public FluentAsset putGem(final String path, final Payload payload) {
    GemCoordinate coordinate = GemCoordinate.fromPath(path);
    if (coordinate == null) {
      throw new IllegalArgumentException("Not a gem file name: " + path);
    }
    return restoreGem(path, coordinate, payload);
  }

  @Override
  public FluentAsset restoreGem(final String path, final GemCoordinate coordinate, final Payload payload) {
    return save(assets().path(path).kind(AssetKind.GEM.name()).component(getOrCreateGemComponent(coordinate)),
        payload);
  }

  @Override
  public FluentComponent getOrCreateGemComponent(final GemCoordinate coordinate) {
    return components().name(coordinate.getName()).version(version(coordinate)).getOrCreate();
  }

  @Override
  public FluentAsset getOrCreateGemspecAsset(final FluentComponent component, final GemCoordinate coordinate) {
    FluentAssetBuilder gemspec = assets()
        .path("/quick/Marshal.4.8/" + coordinate.getName() + "-" + version(coordinate) + ".gemspec.rz")
        .kind(AssetKind.GEMSPEC.name()).component(component);
    return gemspec.find().orElseGet(gemspec::save);
  }

  @Override
  public FluentAsset updateAsset(final FluentAsset asset, final Payload payload) {
    try (TempBlob blob = blobs().ingest(payload, HashAlgorithm.ALL_HASH_ALGORITHMS.values())) {
      return asset.attach(blob);
    }
  }

  @Override
  public FluentAsset restoreAsset(final String path, final AssetKind kind, final Payload payload) {
    return save(assets().path(path).kind(kind.name()), payload);
  }

  private FluentAsset save(final FluentAssetBuilder asset, final Payload payload) {
    try (TempBlob blob = blobs().ingest(payload, HashAlgorithm.ALL_HASH_ALGORITHMS.values())) {
      return asset.blob(blob).save();
    }
  }

  private static String version(final GemCoordinate coordinate) {
    return coordinate.getPlatform() == null ? coordinate.getVersion()
        : coordinate.getVersion() + "-" + coordinate.getPlatform();
  }

  /**
   * Stores the gem at "/gems/" and its file name, told by its specification, which the content's attributes carry.
   */
  @Override
  public Content putGem(final Payload payload) throws IOException {
    GemSpecification specification;
    try (InputStream in = payload.openInputStream()) {
      specification = GemSpecification.read(in);
    }
    Content content = putGem("/gems/" + specification.getFileName(), payload).download();
    content.getAttributes().set(GemSpecification.class, specification);
    return content;
  }

  @Override
  public void putGemSpec(final GemSpecification specification) {
    GemCoordinate coordinate = GemCoordinate.fromPath(specification.getFileName());
    getOrCreateGemspecAsset(getOrCreateGemComponent(coordinate), coordinate);
  }

  @Override
  public boolean deleteGem(final String path) {
    return assets().path(path.startsWith("/") ? path : "/" + path).find().map(FluentAsset::delete).orElse(false);
  }
}
