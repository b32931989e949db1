/*
 * Backs a Swift group repository with two caches. The first is merged package version lists,
 * stored as assets in the group's own content. The second is an in-memory negative cache of paths
 * that no member served. The handler reads stored lists through getCached and writes them through
 * mergeAndCache, which falls back to a plain in-memory payload when storing fails. Asset events
 * from member repositories arrive asynchronously; they mark the affected group assets stale and
 * drop negative-cache entries, so the next request queries members again.
 * cleanupOrphanedGroupAssets deletes stored assets that have no component and empties the negative
 * cache.
 */
package com.telralix.nexus.repository.swift.internal.group;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.hash.HashCode;
import com.telralix.nexus.repository.swift.internal.AssetKind;
import com.telralix.nexus.repository.swift.internal.facet.SwiftContentFacet;
import com.telralix.nexus.repository.swift.internal.util.SwiftConstants;
import com.telralix.nexus.repository.swift.internal.util.SwiftPathParser;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.RepositoryCacheInvalidationService;
import org.sonatype.nexus.repository.content.event.asset.AssetCreatedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetDeletedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetPurgedEvent;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.group.GroupFacetImpl;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.validation.ConstraintViolationFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@ConditionalOnProperty(name = "nexus.format.swift.group.enabled", havingValue = "true")
public class SwiftGroupFacetImpl
    extends GroupFacetImpl
    implements SwiftGroupFacet, EventAware.Asynchronous
{

  // negative cache for 404s to avoid re-querying members
  private final Cache<String, Boolean> notFoundCache;
  
  @Inject
  public SwiftGroupFacetImpl(final RepositoryManager repositoryManager,
                             final ConstraintViolationFactory constraintViolationFactory,
                             @Qualifier("group")
                             final Type type,
                             final RepositoryCacheInvalidationService repositoryCacheInvalidationService) {
    super(repositoryManager, constraintViolationFactory, type, repositoryCacheInvalidationService);
    // Negative entries expire a fixed number of minutes after they are written, and the cache is
    // bounded in size. A 404 is therefore remembered only for a limited time, and under load older
    // entries are evicted.
    this.notFoundCache = CacheBuilder.newBuilder()
        .expireAfterWrite(SwiftConstants.GROUP_NOT_FOUND_CACHE_TTL_MINUTES, TimeUnit.MINUTES)
        .maximumSize(SwiftConstants.GROUP_NOT_FOUND_CACHE_MAX_SIZE)
        .build();
  }

  @Nullable
  @Override
  public Content getCached(final String path, final AssetKind assetKind) throws IOException {
    // Only version lists are stored in the group. Any other kind returns null, which callers treat
    // as a miss.
    if (assetKind != AssetKind.PACKAGE_VERSION_LIST) {
      log.trace("Not a cacheable asset kind: {}", assetKind);
      return null; 
    }
    
    log.trace("Checking cache for {} (kind: {})", path, assetKind);
    
    SwiftContentFacet contentFacet = getRepository().facet(SwiftContentFacet.class);
    
    Optional<FluentAsset> fluentAsset = contentFacet.assets().path(path).find();
    if (!fluentAsset.isPresent()) {
      log.trace("Cache miss for {}", path);
      return null;
    }
    
    FluentAsset asset = fluentAsset.get();
    // Staleness is judged by the inherited cacheController. Assets marked stale by member events
    // or by a failed save are reported as misses here, which forces a new merge.
    if (asset.isStale(cacheController)) {
      log.trace("Cache stale for {}", path);
      return null;
    }
    
    //download to validate blob availability
    Content content = asset.download();
    // A zero-length blob cannot be a valid version list. It is logged and treated as a miss, so
    // the handler queries members again and saves over it.
    if (content.getSize() == 0) {
      log.warn("Corrupted cached metadata: {}, repo: {}", path, getRepository().getName());
      return null;
    }
    log.trace("Cache hit for {}", path);
    return content;
  }

  @Nullable
  @Override
  public Content mergeAndCache(
      final String path, 
      final AssetKind assetKind, 
      final Map<Repository, Response> responses,
      final String mergedJson) throws IOException
  {
    log.trace("Caching merged content for {}", path);
    try {
      byte[] jsonBytes = mergedJson.getBytes(StandardCharsets.UTF_8);
      // The temp blob is closed when this block ends, after save, download and the hash lookup for
      // the ETag have used it.
      try (TempBlob tempBlob = createTempBlob(jsonBytes)) {
      
      SwiftContentFacet contentFacet = getRepository().facet(SwiftContentFacet.class);
      contentFacet.assets()
          .path(path)
          .blob(tempBlob)
          .save();
      
      // fetch the saved asset to get the Content with attributes
      Optional<FluentAsset> savedAsset = contentFacet.assets().path(path).find();
      // If the asset is still not found after save, this IOException is caught below, and the
      // caller gets uncached content instead.
      if (!savedAsset.isPresent()) {
        throw new IOException("Failed to retrieve saved asset: " + path);
      }
      
      //use the saved asset's content which has attributes from save()
      Content content = savedAsset.get().download();
      // Cache info and the ETag are written into this Content's attributes before markAsCached
      // receives the same Content.
      maintainCacheInfo(content.getAttributes());
      mayAddETag(content.getAttributes(), tempBlob.getHashes());
      
      //mark as cached in group repo
      savedAsset.get().markAsCached(content);
      log.debug("Successfully cached merged content: {}", path);
      return content;
      }
    }
    catch (Exception e) {
      // Any failure in ingest, save, lookup or marking ends up here. The asset at this path, if
      // one exists, is made stale so that getCached misses next time. The caller still gets the
      // merged JSON, as uncached content.
      log.warn("Failed to cache merged content for {}: {}", path, e.getMessage());
      
      //mark as stale so next request will retry
      getRepository().facet(SwiftContentFacet.class).assets()
          .path(path)
          .find()
          .ifPresent(FluentAsset::markAsStale);
      return mergeWithoutCaching(mergedJson);
    }
  }

  /**
   * Nothing is stored. The payload holds the UTF-8 bytes in memory with type application/json, so
   * the next request for the path merges again.
   */
  @Override
  public Content mergeWithoutCaching(final String mergedJson) {
    log.trace("Creating uncached merged content");
    
    byte[] jsonBytes = mergedJson.getBytes(StandardCharsets.UTF_8);
    return new Content(new BytesPayload(jsonBytes, "application/json"));
  }

  /**
   * Ingests the bytes into the repository's blob store and computes SHA-256 and SHA-1 digests. The
   * SHA-256 digest later feeds the ETag. The caller owns the returned TempBlob and must close it.
   */
  private TempBlob createTempBlob(final byte[] data) throws IOException {
    List<HashAlgorithm> hashAlgorithms = List.of(HashAlgorithm.SHA256, HashAlgorithm.SHA1);
    
    SwiftContentFacet contentFacet = getRepository().facet(SwiftContentFacet.class);
    try (InputStream in = new ByteArrayInputStream(data)) {
      return contentFacet.blobs().ingest(in, "application/json", hashAlgorithms);
    }
  }

  /**
   * Add ETag header for cache validation if not already present.
   */
  private void mayAddETag(
      final AttributesMap attributesMap,
      final Map<HashAlgorithm, HashCode> hashCodes) {
    // An existing etag attribute is never overwritten.
    if (attributesMap.contains("etag")) {
      return;
    }

    HashCode sha256Hash = hashCodes.get(HashAlgorithm.SHA256);
    if (sha256Hash != null) {
      // The hex digest is wrapped in the algorithm marker. For example, a digest beginning ab12
      // gives an attribute beginning {SHA256{ab12 and ending }}. If there is no SHA-256 entry, no
      // etag is set.
      attributesMap.set("etag", "{SHA256{" + sha256Hash + "}}");
    }
  }

  /**
   * A path counts as not found only while its entry survives expiry, size eviction, event
   * invalidation and cleanup.
   */
  @Override
  public boolean isNotFoundCached(final String path) {
    //check negative cache to avoid re-querying members
    if (notFoundCache.getIfPresent(path) != null) {
      return true;
    }
    
    return false;
  }

  @Override
  public void cacheNotFound(final String path) {
    log.trace("Caching not-found for {}", path);
    // The value is only a marker; isNotFoundCached checks whether the key is present.
    notFoundCache.put(path, Boolean.TRUE);
  }

  /**
   * Invalidate a specific path from group cache.
   */
  private void invalidatePathInGroup(final String memberAssetPath) {
    // Marks the group's own asset at this path stale, if there is one, and removes the path from
    // the negative cache, so the next request queries members again. Failures are logged only, so
    // event handling goes on.
    try {
      getRepository().facet(SwiftContentFacet.class).assets()
          .path(memberAssetPath)
          .find()
          .ifPresent(asset -> {
            log.debug("Invalidating cached asset in group {}: {}", 
                getRepository().getName(), memberAssetPath);
            asset.markAsStale();
          });
      
      //also invalidate negative cache
      notFoundCache.invalidate(memberAssetPath);
    }
    catch (Exception e) {
      log.warn("Failed to invalidate cached content for {}: {}", memberAssetPath, e.getMessage());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final AssetCreatedEvent event) {
    // Creation and deletion in a member trigger the same invalidation.
    handleAssetEvent(event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final AssetDeletedEvent event) {
    handleAssetEvent(event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final AssetPurgedEvent event) {
    // Events from repositories that are not members of this group are ignored.
    event.getRepository().ifPresent(repository -> {
      if (!member(repository)) {
        return;
      }

      ContentFacet contentFacet = repository.facet(ContentFacet.class);
      // Each int id is wrapped in a DetachedEntityId and looked up in the member's content. Ids
      // with no asset left are skipped.
      for (int assetId : event.getAssetIds()) {
        contentFacet.assets().find(new DetachedEntityId(String.valueOf(assetId))).ifPresent(asset -> {
          String assetPath = asset.path();
          log.debug("Asset purged from member {}: {}", repository.getName(), assetPath);
          invalidatePathInGroup(assetPath);
        });
      }
      // Purged assets are usually gone already, so their paths are unknown: every merged version
      // list of the group is made stale.
      invalidateGroupCaches();
    });
  }

  /**
   * Invalidates the changed asset's own path. When that path parses with a version, it also
   * invalidates the package path. For example, an asset that parses to scope s, package p and a
   * version invalidates both its own path and /s/p.
   */
  private void handleAssetEvent(final AssetEvent event) {
    event.getRepository().ifPresent(repository -> {
      if (!member(repository)) {
        return;
      }

      String assetPath = event.getAsset().path();
      log.debug("Asset event from member {}: {}", repository.getName(), assetPath);
      invalidatePathInGroup(assetPath);
      // the merged version list is kept under the package's path
      SwiftPathParser.ParsedPath parsed = SwiftPathParser.parsePath(assetPath);
      if (parsed.getVersion() != null) {
        invalidatePathInGroup("/" + parsed.getScope() + "/" + parsed.getPackageName());
      }
    });
  }

  /**
   * Browses up to Integer.MAX_VALUE group assets and deletes every one that has no component,
   * whichever member its data came from. removedMemberNames is used only in the log message.
   */
  protected void cleanupOrphanedGroupAssets(final Set<String> removedMemberNames) {
    log.info("Cleaning up cached Swift metadata for removed members: {}", removedMemberNames);

    try {
      SwiftContentFacet contentFacet = getRepository().facet(SwiftContentFacet.class);
      contentFacet.assets().browse(Integer.MAX_VALUE, null)
          .forEach(asset -> {
            // Only delete assets that have no associated component
            // (pure cached metadata with no published content)
            if (!asset.component().isPresent()) {
              // If one asset fails to delete, the failure is logged and the loop moves on to the
              // next asset.
              try {
                String assetPath = asset.path();
                asset.delete();
                log.debug("Deleted orphaned cached asset: {}", assetPath);
              } catch (Exception e) {
                log.warn("Failed to delete orphaned asset: {}", asset.path(), e);
              }
            }
          });

      // Clear the not-found cache
      notFoundCache.invalidateAll();

      log.info("Completed cleanup of orphaned cached assets");
    } catch (Exception e) {
      // If browsing or the facet lookup throws, the error is logged here and the negative cache is
      // left as it was.
      log.error("Failed to cleanup orphaned Swift metadata", e);
    }
  }
}
