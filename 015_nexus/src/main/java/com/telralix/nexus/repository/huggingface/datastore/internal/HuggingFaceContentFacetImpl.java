/*
 * Stores and reads Hugging Face assets for a repository on top of the Nexus content-facet support
 * class. Each put method ingests the payload into a temporary blob with SHA1 and SHA256 hashes and
 * copies selected attributes of the incoming Content into a map. It saves the asset with that map
 * as its "huggingface" attribute, and with a "huggingface."-prefixed copy of the map as blob
 * headers. It then marks the asset cached and returns it downloaded. putFile also attaches the
 * asset to a component keyed by repo id, namespace and version, while putRevision and put save
 * assets without a component; get and delete look assets up by path alone.
 */
package com.telralix.nexus.repository.huggingface.datastore.internal;

import com.telralix.nexus.repository.huggingface.AssetKind;
import com.telralix.nexus.repository.huggingface.datastore.HuggingFaceContentFacet;
import com.telralix.nexus.repository.huggingface.util.HuggingFacePaths;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance each time this bean is requested, so
 * instances are not shared.
 */
@Component
@Qualifier("huggingface")
@Scope("prototype")
public class HuggingFaceContentFacetImpl
    extends ContentFacetSupport
    implements HuggingFaceContentFacet
{
  /**
   * Hash algorithms computed while each payload is ingested, passed to every blobs().ingest call
   * below.
   */
  private static final Iterable<HashAlgorithm> HASHING = List.of(HashAlgorithm.SHA1, HashAlgorithm.SHA256);

  @Inject
  public HuggingFaceContentFacetImpl(
      @Qualifier("huggingface") final FormatStoreManager formatStoreManager)
  {
    super(formatStoreManager);
  }
  @Override
  public Optional<Content> get(final String path)
  {
    // Finds the asset stored at exactly this path and downloads it as Content; an unknown path
    // yields an empty Optional rather than an exception.
    return assets().path(path)
        .find()
        .map(FluentAsset::download);
  }

  @Override
  @SneakyThrows
  public Content put(final String path, final Payload content)
  {
    Map<String, String> headers = extractHeaders(content);
    Map<String, String> blobHeaders = blobHeaders(headers);
    // The temp blob is closed when the block ends, after save() has linked it to the asset;
    // SneakyThrows lets the checked IOException from ingest escape without a throws clause.
    try (TempBlob blob = blobs().ingest(content, blobHeaders, HASHING)) {
      FluentAsset asset = assets().path(path)
          .blob(blob)
          .attributes("huggingface", headers)
          .save();
      // markAsCached takes the caching state from the incoming content before the stored asset is
      // returned as new Content for later handlers.
      return asset.markAsCached(content)
          .download();
    }
  }

  @Override
  @SneakyThrows
  public Content putFile(
      final String namespaceFromRequest,
      final String repoId,
      final String slug,
      final String path,
      final String assetPath,
      final Payload content)
  {
    Map<String, String> headers = extractHeaders(content);
    Map<String, String> blobHeaders = blobHeaders(headers);
    try (TempBlob blob = blobs().ingest(content, blobHeaders, HASHING)) {

      // A missing namespace token becomes the empty string, so the component lookup always
      // receives a non-null namespace.
      String namespace = "";
      if (namespaceFromRequest != null) {
        namespace = namespaceFromRequest;
      }

      // getOrCreate reuses the component with this name, namespace and version when it exists, so
      // many files of one repo and slug share one component.
      org.sonatype.nexus.repository.content.Component component = components()
          .name(repoId)
          .namespace(namespace)
          .version(slug)
          .getOrCreate();

      FluentAsset asset = assets().path(assetPath)
          .blob(blob)
          .attributes("huggingface", headers)
          .component(component)
          .kind(AssetKind.FILE.name())
          .save();

      return asset.markAsCached(content)
          .download();
    }
  }

  @Override
  @SneakyThrows
  public Content putRevision(
      final String namespaceFromRequest,
      final String repoId,
      final String revision,
      final String assetPath,
      final Payload content)
  {
    Map<String, String> headers = extractHeaders(content);
    Map<String, String> blobHeaders = blobHeaders(headers);
    try (TempBlob blob = blobs().ingest(content, blobHeaders, HASHING)) {
      // Revision assets get the REVISION kind but no component, so they are not grouped with the
      // file assets of the same repo.
      FluentAsset asset = assets().path(assetPath)
          .blob(blob)
          .attributes("huggingface", headers)
          .kind(AssetKind.REVISION.name())
          .save();

      return asset.markAsCached(content)
          .download();
    }
  }

  @Override
  public boolean delete(final String path) throws IOException
  {
    // Returns false when no asset exists at the path, otherwise whatever FluentAsset.delete
    // reports.
    return assets().path(path)
        .find()
        .map(FluentAsset::delete)
        .orElse(false);
  }

  /**
   * Accepts only header names beginning with "huggingface", which matches every key produced by
   * blobHeaders.
   */
  public boolean shouldKeepBlobHeader(final String blobHeaderName) {
    return blobHeaderName.startsWith("huggingface");
  }

  private static Map<String, String> blobHeaders(final Map<String, String> headers)
  {
    // Prefixes each key with "huggingface.", e.g. X-Repo-Commit becomes huggingface.X-Repo-Commit;
    // source keys are unique, so toMap never meets a duplicate.
    return headers.entrySet().stream()
        .collect(Collectors.toMap(entry -> "%s.%s".formatted("huggingface", entry.getKey()), Map.Entry::getValue));
  }

  private static Map<String, String> extractHeaders(final Payload content)
  {
    // Only Content payloads carry attributes; any other Payload gives an empty map, so the asset
    // is saved with no huggingface attributes.
    if (!(content instanceof Content)) {
      return Collections.emptyMap();
    }
    final AttributesMap attributesMap = ((Content) content).getAttributes();
    Map<String, String> attributes = new HashMap<>();
    // Copies only the names listed in HuggingFacePaths.HEADERS whose values are non-null, so
    // absent headers are left out instead of stored as null.
    for (String header : HuggingFacePaths.HEADERS) {
      String value = attributesMap.get(header, String.class);
      if (value != null) {
        attributes.put(header, value);
      }
    }
    return attributes;
  }
}
