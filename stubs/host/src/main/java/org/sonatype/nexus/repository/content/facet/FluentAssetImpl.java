/*
 * Stand-in for the host's fluent content API: a stored asset; its component and blob are read when asked (a blob
 * gone from its store while the repository is being moved, from where the move has it).
 */
package org.sonatype.nexus.repository.content.facet;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.ContinuationAware;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.MissingBlobException;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.AttributeOperation;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.event.asset.AssetDeletedEvent;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.AssetBlobData;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.content.store.WrappedContent;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

class FluentAssetImpl
    implements FluentAsset, ContinuationAware, WrappedContent<Asset>
{
  private static final String CACHE = "cache";

  private final ContentFacetSupport facet;

  private final AssetData asset;

  FluentAssetImpl(final ContentFacetSupport facet, final AssetData asset) {
    this.facet = facet;
    this.asset = asset;
  }

  @Override
  public Asset unwrap() {
    return asset;
  }

  @Override
  public String nextContinuationToken() {
    return asset.nextContinuationToken();
  }

  @Override
  public String path() {
    return asset.path();
  }

  @Override
  public String kind() {
    return asset.kind();
  }

  @Override
  public Optional<Component> component() {
    if (asset.getComponentId() == null) {
      return Optional.empty();
    }
    return facet.stores().components().readComponent(asset.getComponentId())
        .map(component -> new FluentComponentImpl(facet, component));
  }

  @Override
  public Optional<AssetBlob> blob() {
    if (asset.getAssetBlobId() == null) {
      return Optional.empty();
    }
    return facet.stores().assetBlobs().readAssetBlob(asset.getAssetBlobId()).map(AssetBlob.class::cast);
  }

  @Override
  public NestedAttributesMap attributes() {
    return asset.attributes();
  }

  @Override
  public OffsetDateTime created() {
    return asset.created();
  }

  @Override
  public OffsetDateTime lastUpdated() {
    return asset.lastUpdated();
  }

  AssetData data() {
    return asset;
  }

  @Override
  public Content download() {
    AssetBlob assetBlob = blob().orElseThrow(() -> new IllegalStateException("No blob attached to " + path()));
    Blob blob = readBlob(assetBlob.blobRef());
    if (blob == null) {
      throw new MissingBlobException(assetBlob.blobRef());
    }
    Content content = new Content(new BlobPayload(this, assetBlob.blobRef(), blob, assetBlob.contentType()));
    content.getAttributes().set(Asset.class, this);
    content.getAttributes().set(Content.CONTENT_LAST_MODIFIED, assetBlob.blobCreated());
    String sha1 = assetBlob.checksums().get(HashAlgorithm.SHA1.name());
    if (sha1 != null) {
      content.getAttributes().set(Content.CONTENT_ETAG, "{SHA1{" + sha1 + "}}");
    }
    CacheInfo cacheInfo = cacheInfo();
    if (cacheInfo != null) {
      content.getAttributes().set(CacheInfo.class, cacheInfo);
    }
    return content;
  }

  /**
   * The blob of the reference; one its store no longer has is read from the store the repository is being moved
   * from, else, when the asset names a blob in another store by now (moved meanwhile), that blob.
   */
  private Blob readBlob(final BlobRef blobRef) {
    BlobStore blobStore = facet.blobStore(blobRef);
    Blob blob = blobStore != null ? blobStore.get(blobRef.getBlobId()) : null;
    if (blob == null) {
      blob = facet.blobBeingMoved(blobRef);
    }
    if (blob == null) {
      BlobRef now = blob().map(AssetBlob::blobRef).orElse(blobRef);
      blobStore = now.getStore().equals(blobRef.getStore()) ? null : facet.blobStore(now);
      blob = blobStore != null ? blobStore.get(now.getBlobId()) : null;
    }
    return blob;
  }

  @Override
  public FluentAsset withAttribute(final String key, final Object value) {
    asset.attributes().set(key, value);
    facet.stores().assets().updateAsset(asset);
    return this;
  }

  @Override
  public org.sonatype.nexus.repository.Repository repository() {
    return facet.repository();
  }

  @Override
  @SuppressWarnings("unchecked")
  public FluentAsset attributes(final AttributeOperation change, final String key, final Object value) {
    Object stored = asset.attributes().get(key);
    switch (change) {
      case OVERLAY -> {
        Map<String, Object> merged = stored instanceof Map ? new java.util.HashMap<>((Map<String, Object>) stored)
            : new java.util.HashMap<>();
        merged.putAll((Map<String, Object>) value);
        asset.attributes().set(key, merged);
      }
      case APPEND -> {
        java.util.List<Object> list = stored instanceof java.util.List ? new java.util.ArrayList<>((java.util.List<Object>) stored)
            : new java.util.ArrayList<>();
        list.add(value);
        asset.attributes().set(key, list);
      }
      case REMOVE -> asset.attributes().remove(key);
      default -> asset.attributes().set(key, value);
    }
    facet.stores().assets().updateAsset(asset);
    return this;
  }

  @Override
  public FluentAsset attach(final TempBlob tempBlob) {
    return new FluentAssetBuilderImpl(facet, path()).blob(tempBlob).save();
  }

  @Override
  public FluentAsset markAsCached(final Payload payload) {
    CacheInfo cacheInfo = payload instanceof Content content ? content.getAttributes().get(CacheInfo.class) : null;
    return withAttribute(CACHE, (cacheInfo != null ? cacheInfo : new CacheInfo(OffsetDateTime.now(), null)).toMap());
  }

  @Override
  public FluentAsset markAsCached(final CacheInfo cacheInfo) {
    return withAttribute(CACHE, cacheInfo.toMap());
  }

  @Override
  public FluentAsset markAsStale() {
    CacheInfo cacheInfo = cacheInfo();
    return withAttribute(CACHE, new CacheInfo(cacheInfo != null ? cacheInfo.getLastVerified() : OffsetDateTime.now(),
        CacheInfo.INVALIDATED).toMap());
  }

  @Override
  public boolean isStale(final CacheController cacheController) {
    return cacheController.isStale(cacheInfo());
  }

  @Override
  public boolean delete() {
    boolean deleted = facet.stores().assets().deleteAsset(asset.getAssetId());
    if (deleted) {
      if (asset.getAssetBlobId() != null) {
        deleteAssetBlob(facet, asset.getAssetBlobId());
      }
      facet.post(new AssetDeletedEvent(facet.repository(), this));
    }
    return deleted;
  }

  @Override
  public FluentAsset created(final OffsetDateTime created) {
    asset.setCreated(created);
    facet.stores().assets().updateAssetTimes(asset);
    return this;
  }

  @Override
  public Optional<OffsetDateTime> lastDownloaded() {
    return asset.lastDownloaded();
  }

  @Override
  public FluentAsset lastDownloaded(final OffsetDateTime lastDownloaded) {
    asset.setLastDownloaded(lastDownloaded);
    facet.stores().assets().updateAssetTimes(asset);
    return this;
  }

  @Override
  public FluentAsset blobCreated(final OffsetDateTime blobCreated) {
    return updateBlob(blob -> blob.setBlobCreated(blobCreated));
  }

  @Override
  public FluentAsset createdBy(final String createdBy) {
    return updateBlob(blob -> blob.setCreatedBy(createdBy));
  }

  @Override
  public FluentAsset createdByIP(final String createdByIP) {
    return updateBlob(blob -> blob.setCreatedByIp(createdByIP));
  }

  private FluentAsset updateBlob(final java.util.function.Consumer<AssetBlobData> change) {
    if (asset.getAssetBlobId() != null) {
      facet.stores().assetBlobs().readAssetBlob(asset.getAssetBlobId()).ifPresent(blob -> {
        change.accept(blob);
        facet.stores().assetBlobs().updateAssetBlobOrigin(blob);
      });
    }
    return this;
  }

  /**
   * Removes an asset blob row and its blob.
   */
  static void deleteAssetBlob(final ContentFacetSupport facet, final int assetBlobId) {
    Optional<AssetBlobData> assetBlob = facet.stores().assetBlobs().readAssetBlob(assetBlobId);
    facet.stores().assetBlobs().deleteAssetBlob(assetBlobId);
    assetBlob.ifPresent(blob -> {
      BlobStore blobStore = facet.blobStore(blob.blobRef());
      if (blobStore != null) {
        blobStore.delete(blob.blobRef().getBlobId(), "Deleting asset blob");
      }
    });
  }

  private CacheInfo cacheInfo() {
    return CacheInfo.fromMap(asset.attributes().get(CACHE, Map.class));
  }

  @Override
  public String toString() {
    return asset.toString();
  }

  private record BlobPayload(FluentAssetImpl asset, BlobRef blobRef, Blob blob, String contentType)
      implements Payload
  {
    @Override
    public InputStream openInputStream() {
      try {
        return blob.getInputStream();
      }
      catch (BlobStoreException e) {
        // gone since it was read, as when it has been moved to another store meanwhile
        Blob moved = asset.readBlob(blobRef);
        if (moved == null) {
          throw e;
        }
        return moved.getInputStream();
      }
    }

    @Override
    public long getSize() {
      return blob.getMetrics().getContentSize();
    }

    @Override
    public String getContentType() {
      return contentType;
    }
  }
}
