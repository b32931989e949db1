/*
 * Stand-in for the host's fluent content API: finds, creates or updates the asset at a path; a blob given is
 * copied into an asset blob of its own.
 */
package org.sonatype.nexus.repository.content.facet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.google.common.hash.HashCode;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.event.asset.AssetCreatedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetUploadedEvent;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.store.AssetBlobData;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.security.ClientInfoProvider;

class FluentAssetBuilderImpl
    implements FluentAssetBuilder
{
  private static final String REPO_NAME_HEADER = "Bucket.repo-name";

  private final ContentFacetSupport facet;

  private final String path;

  private String kind;

  private Component component;

  private TempBlob blob;

  private Blob storedBlob;

  private Map<HashAlgorithm, HashCode> storedBlobChecksums;

  private final Map<String, Object> attributes = new HashMap<>();

  FluentAssetBuilderImpl(final ContentFacetSupport facet, final String path) {
    this.facet = facet;
    this.path = path;
  }

  @Override
  public FluentAssetBuilder kind(final String kind) {
    this.kind = kind;
    return this;
  }

  @Override
  public FluentAssetBuilder component(final Component component) {
    this.component = component;
    return this;
  }

  @Override
  public FluentAssetBuilder blob(final TempBlob blob) {
    this.blob = blob;
    return this;
  }

  @Override
  public FluentAssetBuilder blob(final Blob blob, final Map<HashAlgorithm, HashCode> checksums) {
    this.storedBlob = blob;
    this.storedBlobChecksums = checksums;
    return this;
  }

  @Override
  public FluentAssetBuilder attributes(final String key, final Object value) {
    attributes.put(key, value);
    return this;
  }

  @Override
  public Optional<FluentAsset> find() {
    return facet.stores().assets().readPath(facet.contentRepositoryId(), path)
        .map(asset -> new FluentAssetImpl(facet, asset));
  }

  @Override
  public FluentAsset save() {
    Optional<AssetData> existing = facet.stores().assets().readPath(facet.contentRepositoryId(), path);
    AssetData asset = existing.orElseGet(AssetData::new);
    Integer oldBlobId = asset.getAssetBlobId();
    if (kind != null) {
      asset.setKind(kind);
    }
    if (component != null) {
      asset.setComponentId(FluentComponentImpl.idOf(component));
    }
    attributes.forEach((key, value) -> asset.attributes().set(key, value));
    if (blob != null) {
      asset.setAssetBlobId(attach(blob).getAssetBlobId());
    }
    else if (storedBlob != null) {
      asset.setAssetBlobId(attachStored().getAssetBlobId());
    }
    if (existing.isPresent()) {
      facet.stores().assets().updateAsset(asset);
      if ((blob != null || storedBlob != null) && oldBlobId != null) {
        FluentAssetImpl.deleteAssetBlob(facet, oldBlobId);
      }
      return uploaded(new FluentAssetImpl(facet, asset));
    }
    asset.setRepositoryId(facet.contentRepositoryId());
    asset.setPath(path);
    facet.stores().assets().createAsset(asset);
    FluentAssetImpl created = new FluentAssetImpl(facet, asset);
    facet.post(new AssetCreatedEvent(facet.repository(), created));
    return uploaded(created);
  }

  /**
   * Tells of the bytes given to the asset, if any.
   */
  private FluentAsset uploaded(final FluentAssetImpl asset) {
    if (blob != null || storedBlob != null) {
      facet.post(new AssetUploadedEvent(facet.repository(), asset));
    }
    return asset;
  }

  private AssetBlobData attach(final TempBlob tempBlob) {
    BlobStore blobStore = tempBlob.getBlobStore();
    Map<String, String> headers = new HashMap<>(tempBlob.getBlob().getHeaders());
    try {
      headers.put(BlobStore.CONTENT_TYPE_HEADER,
          facet.determineContentType(path, tempBlob, headers.get(BlobStore.CONTENT_TYPE_HEADER)));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    headers.put(BlobStore.BLOB_NAME_HEADER, path);
    headers.put(REPO_NAME_HEADER, facet.repository().getName());
    String createdBy = createdBy();
    headers.put(BlobStore.CREATED_BY_HEADER, createdBy);
    Blob copy = blobStore.copy(tempBlob.getBlob().getId(), headers);
    AssetBlobData assetBlob = new AssetBlobData();
    assetBlob.setBlobRef(new BlobRef(blobStore.getBlobStoreConfiguration().getName(), copy.getId()));
    assetBlob.setBlobSize(copy.getMetrics().getContentSize());
    assetBlob.setContentType(headers.getOrDefault(BlobStore.CONTENT_TYPE_HEADER, FluentBlobsImpl.DEFAULT_CONTENT_TYPE));
    Map<String, String> checksums = new HashMap<>();
    tempBlob.getHashes().forEach((algorithm, hash) -> checksums.put(algorithm.name(), hash.toString()));
    assetBlob.setChecksums(checksums);
    assetBlob.setBlobCreated(OffsetDateTime.now());
    assetBlob.setCreatedBy(createdBy);
    ClientInfoProvider.ClientInfo clientInfo = ClientInfoProvider.current();
    assetBlob.setCreatedByIp(clientInfo != null ? clientInfo.remoteIp() : null);
    facet.stores().assetBlobs().createAssetBlob(assetBlob);
    return assetBlob;
  }

  private AssetBlobData attachStored() {
    AssetBlobData assetBlob = new AssetBlobData();
    assetBlob.setBlobRef(new BlobRef(facet.blobStore().getBlobStoreConfiguration().getName(), storedBlob.getId()));
    assetBlob.setBlobSize(storedBlob.getMetrics().getContentSize());
    assetBlob.setContentType(storedBlob.getHeaders()
        .getOrDefault(BlobStore.CONTENT_TYPE_HEADER, FluentBlobsImpl.DEFAULT_CONTENT_TYPE));
    Map<String, String> checksums = new HashMap<>();
    storedBlobChecksums.forEach((algorithm, hash) -> checksums.put(algorithm.name(), hash.toString()));
    assetBlob.setChecksums(checksums);
    assetBlob.setBlobCreated(OffsetDateTime.now());
    assetBlob.setCreatedBy(createdBy());
    facet.stores().assetBlobs().createAssetBlob(assetBlob);
    return assetBlob;
  }

  private static String createdBy() {
    ClientInfoProvider.ClientInfo clientInfo = ClientInfoProvider.current();
    if (clientInfo != null) {
      return clientInfo.userId();
    }
    try {
      Object principal = SecurityUtils.getSubject().getPrincipal();
      return principal != null ? principal.toString() : "anonymous";
    }
    catch (UnavailableSecurityManagerException e) {
      return "system";
    }
  }
}
