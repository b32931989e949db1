/*
 * Declares content-storage operations for nuget. Packages can be written from a payload, a
 * temporary blob or a hard-linked blob, and metadata can be written by path. Components and assets
 * can be fetched, deleted and found by package id, version or path, and an asset can be
 * downloaded.
 */
package com.telralix.nexus.repository.nuget.datastore;

import com.google.common.hash.HashCode;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

@Facet.Exposed
public interface NugetContentFacet
    extends ContentFacet
{
  FluentAsset putPackage(final String packageId, String version, final Payload payload);

  /**
   * Takes request parameters and extra attributes along with the temporary blob, unlike the
   * payload-only overload above.
   */
  FluentAsset putPackage(final String packageId,
                         String version,
                         final TempBlob tempBlob,
                         final Map<String, String> parameters,
                         final Map<String, Object> attributes);

  /**
   * Stores a package over an existing blob; the caller passes that blob's hashes.
   */
  FluentAsset putHardlinkPackage(final String packageId,
                                 final String version,
                                 final Blob blob,
                                 final Map<String, String> parameters,
                                 final Map<String, Object> attributes,
                                 final Map<HashAlgorithm, HashCode> hashes);

  /**
   * Metadata is addressed by path rather than by package id and version.
   */
  FluentAsset putMetadata(final String path,
                          final Payload payload);

  Optional<Content> get(String id, String version) throws IOException;

  boolean delete(final String packageId, final String packageVersion) throws IOException;

  Iterable<FluentComponent> findComponents();

  Iterable<Asset> findAssets();

  /**
   * Narrows the lookup to one package id and returns a List rather than an Iterable.
   */
  List<FluentComponent> findComponents(final String packageId );

  Iterable<Asset> findAssetsByComponentName(final String packageId);

  Optional<FluentComponent> findComponent(String packageId, String version);

  Optional<FluentAsset> findAsset(final String packageId, final String version);

  Optional<FluentAsset> findAsset(final String path);

  Optional<FluentAsset> getServiceIndex();

  /**
   * Each map describes one package for v2 metadata.
   */
  void putV2Metadata(final Iterable<Map<String, String>> packages);

  /**
   * The annotation allows a null asset.
   */
  Optional<Content> download(@Nullable final FluentAsset fluentAsset);
}
