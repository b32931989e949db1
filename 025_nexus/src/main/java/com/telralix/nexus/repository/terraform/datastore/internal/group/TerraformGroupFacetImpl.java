package com.telralix.nexus.repository.terraform.datastore.internal.group;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.hash.HashCode;
import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.group.MemberHealth;
import com.telralix.nexus.repository.terraform.internal.group.TerraformGroupConfig;
import com.telralix.nexus.repository.terraform.internal.group.TerraformGroupFacet;
import com.telralix.nexus.repository.terraform.internal.group.TerraformGroupMetrics;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.RepositoryCacheInvalidationService;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.event.asset.AssetCreatedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetDeletedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetPurgedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetUploadedEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentDeletedEvent;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Terraform group facet that merges metadata from multiple member repositories.
 *
 * Merged metadata is cached as assets in the group repository itself.
 */
@Component
@Scope("prototype")
public class TerraformGroupFacetImpl
    extends GroupFacetImpl
    implements TerraformGroupFacet, EventAware.Asynchronous {
  private final ObjectMapper objectMapper;

  // Metrics and configuration
  private final MetricRegistry metricRegistry;

  private TerraformGroupMetrics metrics;

  private final TerraformGroupConfig config;

  private final Map<String, MemberHealth> memberHealthMap = new ConcurrentHashMap<>();

  // In-memory NotFound cache
  @SuppressWarnings("UnstableApiUsage")
  private final Cache<String, Boolean> notFoundCache;

  // Request deduplication to prevent concurrent fetches for same metadata
  @SuppressWarnings("UnstableApiUsage")
  private final Cache<String, CompletableFuture<Content>> inFlightRequests;

  /**
   * Config is always the fixed defaults, not read from the repository configuration. The not-found
   * TTL comes from it. An in-flight entry lapses after 30 s even if its future never completes.
   */
  @Inject
  public TerraformGroupFacetImpl(
      final RepositoryManager repositoryManager,
      final ConstraintViolationFactory constraintViolationFactory,
      @Qualifier("group") final Type groupType,
      final RepositoryCacheInvalidationService repositoryCacheInvalidationService,
      final ObjectMapper objectMapper,
      final MetricRegistry metricRegistry
  ) {
    super(repositoryManager, constraintViolationFactory, groupType, repositoryCacheInvalidationService);
    this.objectMapper = Preconditions.checkNotNull(objectMapper);
    this.metricRegistry = Preconditions.checkNotNull(metricRegistry);
    this.config = TerraformGroupConfig.defaults();

    // Initialize NotFound cache
    this.notFoundCache = CacheBuilder.newBuilder()
        .expireAfterWrite(config.getNotFound().getTtlSeconds(), TimeUnit.SECONDS)
        .maximumSize(10000)
        .build();

    // Initialize in-flight request cache (for deduplication)
    this.inFlightRequests = CacheBuilder.newBuilder()
        .expireAfterWrite(30, TimeUnit.SECONDS) // Max time a request can be "in flight"
        .maximumSize(1000)
        .build();
  }

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    // Metrics need the repository name, so they exist only after this runs. Methods that record
    // metrics must not be called earlier.
    super.doInit(configuration);

    // Initialize metrics after repository is initialized
    this.metrics = new TerraformGroupMetrics(metricRegistry, getRepository().getName());

    log.info("Initialized Terraform group facet for repository: {}", getRepository().getName());
  }

  /**
   * Check if cached metadata exists and is not stale.
   *
   * @param path Asset path to check
   * @param assetKind Asset kind (MODULE_VERSIONS or PROVIDER_VERSIONS)
   * @return Cached Content if valid, null otherwise
   */
  @Override
  @Nullable
  public Content getCached(String path, AssetKind assetKind) throws IOException {
    // Only version listings are stored as merged assets; every other kind returns null so the
    // caller goes to the members.
    if (assetKind != AssetKind.MODULE_VERSIONS && assetKind != AssetKind.PROVIDER_VERSIONS) {
      log.trace("Not a cacheable asset kind: {}", assetKind);
      return null;
    }

    // Stored paths always start with "/", so "v1/x" and "/v1/x" name the same asset. Every lookup,
    // save and cache key here uses this form.
    String normalizedPath = StringUtils.prependIfMissing(path, "/");
    log.trace("Checking cache for {} (kind: {})", normalizedPath, assetKind);

    // Find asset using path query
    Optional<FluentAsset> fluentAsset = getRepository().facet(ContentFacet.class).assets()
        .path(normalizedPath).find();

    if (fluentAsset.isEmpty()) {
      log.trace("Cache miss for {}", normalizedPath);
      return null;
    }

    // A stale asset, as judged by the inherited cacheController, counts as a miss so the caller
    // merges again.
    FluentAsset asset = fluentAsset.get();

    // Check if stale
    if (asset.isStale(cacheController)) {
      log.trace("Cache stale for {}", normalizedPath);
      return null;
    }

    // We got the asset, we can just download it
    Content content = asset.download();
    // A zero-byte blob cannot be merged JSON, so it is treated as a miss rather than served.
    if (content.getSize() == 0) {
      log.warn("Corrupted cached metadata: {}, repo: {}", normalizedPath, getRepository().getName());
      return null;
    }

    log.trace("Cache hit for {}", normalizedPath);
    // Only hits are counted here; misses, stale entries and empty blobs record nothing.
    metrics.recordCacheHit();
    return content;
  }

  /**
   * Merge content and cache it in group repository and return that Content.
   * If caching fails, still returns the merged Content as non-cached.
   *
   * @param path Asset path
   * @param assetKind Asset kind
   * @param responses Member responses
   * @param mergedJson Merged JSON string
   * @return Cached Content if successful, uncached merged Content otherwise
   */
  @Override
  @Nullable
  public Content mergeAndCache(String path, AssetKind assetKind,
                                Map<Repository, Response> responses,
                                String mergedJson) throws IOException {
    log.trace("Caching merged content for {}", path);

    // Any exception below, metrics included, falls back to the merged JSON uncached. Member
    // content is never returned from here.
    byte[] jsonBytes = mergedJson.getBytes(StandardCharsets.UTF_8);
    try (TempBlob tempBlob = createTempBlob(jsonBytes)) {

      String normalizedPath = StringUtils.prependIfMissing(path, "/");
      ContentFacet contentFacet = getRepository().facet(ContentFacet.class);

      // Save asset with path and blob
      contentFacet.assets().path(normalizedPath).blob(tempBlob).save();

      // The asset is re-read after save so the returned Content comes from the stored asset. Its
      // attributes get cache info and an ETag before markAsCached receives it.
      Optional<FluentAsset> savedAsset = contentFacet.assets().path(normalizedPath).find();
      if (savedAsset.isEmpty()) {
        throw new IOException("Failed to retrieve saved asset: " + normalizedPath);
      }

      Content result = savedAsset.get().download();
      maintainCacheInfo(result.getAttributes());
      mayAddETag(result.getAttributes(), tempBlob.getHashes());

      // Mark as cached
      savedAsset.get().markAsCached(result);

      // Record cache metrics
      metrics.recordCacheSize(result.getSize());
      metrics.incrementCacheEntries();

      log.debug("Successfully cached merged content: {}", normalizedPath);
      return result;
    } catch (Exception e) {
      // Return uncached merged content instead of member content
      log.warn("Failed to cache merged content for {}: {}", path, e.getMessage());
      log.debug("Cache failure details", e);

      // Mark as stale so we retry merging next time
      String normalizedPath = StringUtils.prependIfMissing(path, "/");
      // Marks any asset the failed attempt left behind as stale, so the next request re-merges
      // instead of serving it.
      getRepository().facet(ContentFacet.class).assets().path(normalizedPath).find()
          .ifPresent(FluentAsset::markAsStale);

      // Return merged content without caching
      // Client gets correct merged response, just won't be cached for next request
      return mergeWithoutCaching(mergedJson);
    }
  }

  /**
   * Returns uncached merged content when caching fails.
   *
   * @param mergedJson Merged JSON string
   * @return Uncached Content with merged metadata
   */
  @Override
  public Content mergeWithoutCaching(String mergedJson) {
    log.trace("Creating uncached merged content");
    byte[] jsonBytes = mergedJson.getBytes(StandardCharsets.UTF_8);
    // This Content is never stored and carries no cache attributes or ETag; its type is always
    // application/json.
    return new Content(new BytesPayload(jsonBytes, "application/json"));
  }

  private TempBlob createTempBlob(byte[] data) throws IOException {
    // SHA-256 is required for the ETag built in mayAddETag; SHA-1 is computed alongside it.
    List<HashAlgorithm> hashAlgorithms = List.of(
      HashAlgorithm.SHA256,
      HashAlgorithm.SHA1
    );

    ContentFacet contentFacet = getRepository().facet(ContentFacet.class);
    try (InputStream in = new ByteArrayInputStream(data)) {
      return contentFacet.blobs().ingest(in, "application/json", hashAlgorithms);
    }
  }

  /**
   * Sets an ETag of the form "{SHA256{<lowercase hex>}}" only when none is present. Without a
   * SHA-256 hash no ETag is set.
   */
  private void mayAddETag(AttributesMap attributesMap, Map<HashAlgorithm, HashCode> hashCodes) {
    if (attributesMap.contains("etag")) {
      return;
    }

    HashCode sha256Hash = hashCodes.get(HashAlgorithm.SHA256);
    if (sha256Hash != null) {
      attributesMap.set("etag", "{SHA256{" + sha256Hash + "}}");
    }
  }

  /**
   * Clean up orphaned cached Terraform metadata from the group repository.
   *
   * This method:
   * 1. Browses all assets in the group repository
   * 2. Deletes assets that are not associated with any component (orphaned cache)
   * 3. Triggers browse node cleanup to remove empty folders from UI
   */
  protected void cleanupOrphanedGroupAssets(Set<String> removedMemberNames) {
    // The names are only logged. Every asset without a component is deleted, whichever member it
    // came from.
    log.info("Cleaning up cached Terraform metadata for removed members: {}", removedMemberNames);

    // A failure outside a single delete ends the cleanup, is logged and not rethrown. Assets
    // already deleted stay deleted, and browse node trimming is skipped.
    try {
      ContentFacet contentFacet = getRepository().facet(ContentFacet.class);
      Continuation<FluentAsset> assetPage = contentFacet.assets().browse(Continuations.BROWSE_LIMIT, null);
      AtomicInteger deletedCount = new AtomicInteger(0);

      // Pages hold up to Continuations.BROWSE_LIMIT assets. A null token or an
      // IllegalStateException from nextContinuationToken ends the loop.
      while (assetPage != null) {
        assetPage.forEach(asset -> {
          // Only delete assets that are not associated with any component (orphaned cache)
          // Component assets (main modules/providers) have components and should be preserved
          if (!asset.component().isPresent()) {
            try {
              String assetPath = asset.path();
              asset.delete();
              log.debug("Deleted orphaned cached asset: {}", assetPath);
              deletedCount.incrementAndGet();
              // Update metrics
              metrics.decrementCacheEntries();
            } catch (Exception ex) {
              // Failures are per asset; the remaining assets on the page are still processed.
              log.warn("Failed to delete orphaned asset: {}", asset.path(), ex);
            }
          }
        });

        try {
          // Move the continuation pointer to the next page
          String nextToken = assetPage.nextContinuationToken();
          assetPage = nextToken != null
              ? contentFacet.assets().browse(Continuations.BROWSE_LIMIT, nextToken)
              : null;
        } catch (IllegalStateException e) {
          // Continuation token not available - end pagination
          assetPage = null;
        }
      }

      log.info("Deleted {} orphaned cached assets", deletedCount.get());

      // Schedule browse node cleanup asynchronously
      scheduleBrowseNodeCleanup();

    } catch (Exception e) {
      log.error("Failed to cleanup orphaned Terraform metadata", e);
    }
  }

  /**
   * Schedule browse node cleanup to remove empty folder structures from the UI.
   * Runs asynchronously to avoid blocking the delete operation.
   */
  protected void scheduleBrowseNodeCleanup() {
    // Use CompletableFuture to run browse node cleanup asynchronously
    // This prevents blocking the delete operation
    CompletableFuture.runAsync(() -> {
      // Runs on the common ForkJoinPool and sleeps there 1 s before trimming. The caller never
      // waits for it or learns of failures.
      try {
        // Brief delay before trimming
        Thread.sleep(1000);

        getRepository()
            .optionalFacet(BrowseFacet.class)
            .ifPresent(browseFacet -> {
              try {
                log.info("Trimming empty browse node folders after cleanup");
                browseFacet.trimBrowseNodes();
                log.info("Successfully trimmed browse nodes");
              } catch (Exception ex) {
                log.warn("Failed to trim browse nodes", ex);
              }
            });
      } catch (InterruptedException e) {
        // The interrupt flag is restored for the pool thread, and trimming is skipped.
        Thread.currentThread().interrupt();
        log.warn("Browse node cleanup interrupted", e);
      }
    });
  }

  /**
   * Check if the given repository is a transitive leaf member
   */
  private boolean isTransitiveMember(Repository repository) {
    // Only repositories returned by leafMembers() count; events from any other repository are
    // ignored.
    return leafMembers().contains(repository);
  }

  /**
   * Auto-invalidate cached entries when members get new content.
   * Listen for asset events from member repositories.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final AssetCreatedEvent event) {
    // Handle both version metadata and package files
    if (handleAssetEvent(event, false)) {
      metrics.recordAssetCreatedEvent();
    }
  }

  /**
   * Also handle AssetUploadedEvent
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final AssetUploadedEvent event) {
    // Uploads are counted under the same metric as creations.
    if (handleAssetEvent(event, false)) {
      metrics.recordAssetCreatedEvent();
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final AssetDeletedEvent event) {
    if (handleAssetEvent(event, true)) {
      metrics.recordAssetDeletedEvent();
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final AssetPurgedEvent event) {
    event.getRepository().ifPresent(repository -> {
      if (!isTransitiveMember(repository)) {
        return;
      }

      ContentFacet contentFacet = repository.facet(ContentFacet.class);
      // Each purged asset's own path is invalidated in the group; ids no longer found in the
      // member are skipped. No metric is recorded for purges.
      for (int assetNumber : event.getAssetIds()) {
        contentFacet.assets().find(new DetachedEntityId(String.valueOf(assetNumber)))
            .ifPresent(fluentAsset -> invalidatePathInGroup(fluentAsset.path()));
      }
      // Purged assets are usually gone already, so their paths are unknown: every cached listing
      // of the group is marked stale.
      invalidateAllCache();
    });
  }

  /**
   * Auto-invalidate when components are deleted from members.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final ComponentDeletedEvent event) {
    event.getRepository().ifPresent(repository -> {
      if (!isTransitiveMember(repository)) {
        return;
      }

      // Proxy members are skipped
      if ("proxy".equals(repository.getType().getValue())) {
        return;
      }

      org.sonatype.nexus.repository.content.Component component = event.getComponent();
      log.debug("Component deleted from member {}: {}",
          repository.getName(), component.toStringExternal());

      // Invalidate the component's version listings in the group cache
      invalidateCacheForVersions(repository, component);
      metrics.recordComponentDeletedEvent();
    });
  }

  /**
   * Generic asset event handler for both created and deleted events.
   * Handles both version metadata files and actual package files.
   */
  private boolean handleAssetEvent(final AssetEvent event, final boolean invalidate) {
    // The invalidate flag only changes log wording; created, uploaded and deleted events
    // invalidate the same way. Returns true only for member version listings or packages, which is
    // what drives the event metrics.
    return event.getRepository().map(repository -> {
      if (!isTransitiveMember(repository)) {
        return false;
      }

      Asset asset = event.getAsset();
      String path = asset.path();

      AssetKind assetKind = AssetKind.getAssetKindByPath(path);

      // Handle version metadata files
      if (assetKind == AssetKind.MODULE_VERSIONS || assetKind == AssetKind.PROVIDER_VERSIONS) {
        log.debug("Version metadata {} from member {}: {}",
            invalidate ? "deleted" : "created/updated", repository.getName(), path);
        invalidatePathInGroup(path);
        return true;
      }

      // Handle actual package files
      if (assetKind == AssetKind.MODULE_PACKAGE || assetKind == AssetKind.PROVIDER_PACKAGE) {
        log.debug("Package {} from member {}: {}",
            invalidate ? "deleted" : "created/uploaded", repository.getName(), path);
        invalidateVersionsForPackagePath(path, assetKind);
        return true;
      }

      return false;
    }).orElse(false);
  }

  /**
   * Invalidate the component's version listings from the group cache.
   */
  private void invalidateCacheForVersions(final Repository memberRepository,
                                          final org.sonatype.nexus.repository.content.Component component) {
    try {
      String namespace = component.namespace();
      String name = component.name();

      if (namespace == null || name == null || namespace.isEmpty() || name.isEmpty()) {
        log.debug("Unable to extract valid namespace/name from component: {}", component.toStringExternal());
        return;
      }

      // Get component assets to determine if it's a module or provider
      ContentFacet contentFacet = memberRepository.facet(ContentFacet.class);
      // Only the first asset of the component decides module or provider. Paths containing neither
      // "/modules/" nor "/providers/" invalidate nothing.
      var componentAssets = contentFacet.components()
          .with(component)
          .assets()
          .stream();

      componentAssets.findFirst().ifPresent(fluentAsset -> {
        if (fluentAsset != null) {
          String assetPath = fluentAsset.path();
          // Determine if it's a module or provider based on path structure
          if (assetPath.contains("/modules/")) {
            // The provider is the sixth segment of the split module path
            String[] parts = assetPath.split("/");
            // "/v1/modules/ns/vpc/aws/1.0.0" splits with a leading empty string, so parts[5] is
            // "aws". Only the provider comes from the path; namespace and name come from the
            // component.
            if (parts.length >= 6 && isValidPathComponent(parts[5])) {
              String provider = parts[5];

              // Invalidate module versions cache: /v1/modules/<namespace>/<name>/<provider>/versions
              String versionsPath = String.format("/v1/modules/%s/%s/%s/versions",
                  namespace, name, provider);
              invalidatePathInGroup(versionsPath);
              log.debug("Invalidated module versions cache: {}", versionsPath);
            } else {
              log.warn("Invalid module path format, unable to extract provider: {}", assetPath);
            }
          } else if (assetPath.contains("/providers/")) {
            // Invalidate provider versions cache: /v1/providers/<namespace>/<name>/versions
            String versionsPath = String.format("/v1/providers/%s/%s/versions",
                namespace, name);
            invalidatePathInGroup(versionsPath);
            log.debug("Invalidated provider versions cache: {}", versionsPath);
          }
        }
      });

    } catch (Exception e) {
      log.warn("Failed to invalidate cache for component: {}",
          component.toStringExternal(), e);
    }
  }

  /**
   * Invalidate cache when a package file is created/deleted.
   * Extract the version metadata path and invalidate it.
   */
  private void invalidateVersionsForPackagePath(final String packagePath, final AssetKind assetKind) {
    try {
      // Parse package path to derive version metadata path
      if (assetKind == AssetKind.MODULE_PACKAGE) {
        // Indices assume a leading "/": "/v1/modules/ns/vpc/aws/1.2.0.zip" splits to ["", "v1",
        // "modules", "ns", "vpc", "aws", ...], giving "/v1/modules/ns/vpc/aws/versions". Without
        // the leading slash every index shifts by one.
        String[] parts = packagePath.split("/");
        if (parts.length >= 6 && isValidPathComponent(parts[3]) && isValidPathComponent(parts[4]) && isValidPathComponent(parts[5])) {
          String namespace = parts[3];
          String name = parts[4];
          String provider = parts[5];

          String versionsPath = String.format("/v1/modules/%s/%s/%s/versions",
              namespace, name, provider);
          invalidatePathInGroup(versionsPath);
          log.debug("Invalidated module versions cache from package change: {}", versionsPath);
        } else {
          log.warn("Invalid module package path format: {}", packagePath);
        }
      } else if (assetKind == AssetKind.PROVIDER_PACKAGE) {
        // With a leading "/", "/v1/providers/ns/aws/..." gives parts[3] = "ns" and parts[4] =
        // "aws", so "/v1/providers/ns/aws/versions" is invalidated.
        String[] parts = packagePath.split("/");
        if (parts.length >= 5 && isValidPathComponent(parts[3]) && isValidPathComponent(parts[4])) {
          String namespace = parts[3];
          String type = parts[4];

          String versionsPath = String.format("/v1/providers/%s/%s/versions",
              namespace, type);
          invalidatePathInGroup(versionsPath);
          log.debug("Invalidated provider versions cache from package change: {}", versionsPath);
        } else {
          log.warn("Invalid provider package path format: {}", packagePath);
        }
      }
    } catch (Exception e) {
      log.warn("Failed to invalidate versions for package: {}", packagePath, e);
    }
  }

  /**
   * Validates a path component to prevent path traversal.
   *
   * @param pathComponent the path component to validate
   * @return true if the path component is valid, false otherwise
   */
  private boolean isValidPathComponent(final String pathComponent) {
    // Rejects null, empty, any ".." substring and any backslash. Forward slashes cannot occur
    // because callers take components from split("/").
    if (pathComponent == null || pathComponent.isEmpty()) {
      return false;
    }

    // Prevent path traversal attacks
    if (pathComponent.contains("..") || pathComponent.contains("\\")) {
      return false;
    }

    return true;
  }

  /**
   * Helper method to invalidate a path in the group repository cache.
   * For group repositories, we mark assets as stale rather than delete them.
   */
  private void invalidatePathInGroup(final String path) {
    // The asset is marked stale rather than deleted, so getCached reports a miss and the next
    // mergeAndCache overwrites the same path. In-flight entries are not touched here.
    String normalizedPath = StringUtils.prependIfMissing(path, "/");
    log.trace("Invalidating cached path in group: {}", normalizedPath);

    ContentFacet contentFacet = getRepository().facet(ContentFacet.class);
    contentFacet.assets().path(normalizedPath).find().ifPresent(asset -> {
      log.debug("Marking as stale: {}", normalizedPath);
      asset.markAsStale();
      metrics.recordCacheInvalidation();
      metrics.decrementCacheEntries();
    });

    // Also invalidate NotFound cache if present
    String notFoundKey = "notfound:" + normalizedPath;
    // The key must use the same "notfound:" prefix as isNotFoundCached and cacheNotFound. Clearing
    // it lets a path that now exists in a member be queried again.
    notFoundCache.invalidate(notFoundKey);
  }

  /**
   * Manually invalidate all cached content in this group repository.
   * Useful for administrative cache invalidation or cleanup.
   */
  @Override
  public int invalidateAllCache() {
    log.info("Manually invalidating all cache for repository: {}", getRepository().getName());

    // Only component-less assets, the cached merged metadata, are marked stale. The not-found and
    // in-flight caches are cleared only after every page is processed, so they are left as is if
    // browsing throws.
    try {
      ContentFacet contentFacet = getRepository().facet(ContentFacet.class);
      Continuation<FluentAsset> assetPage = contentFacet.assets().browse(Continuations.BROWSE_LIMIT, null);
      AtomicInteger invalidatedCount = new AtomicInteger(0);

      while (assetPage != null) {
        assetPage.forEach(asset -> {
          if (!asset.component().isPresent()) {
            asset.markAsStale();
            invalidatedCount.incrementAndGet();
            metrics.recordCacheInvalidation();
          }
        });

        try {
          String nextToken = assetPage.nextContinuationToken();
          assetPage = nextToken != null
              ? contentFacet.assets().browse(Continuations.BROWSE_LIMIT, nextToken)
              : null;
        } catch (IllegalStateException e) {
          assetPage = null;
        }
      }

      // Clear the NotFound cache as well
      notFoundCache.invalidateAll();

      // Clear in-flight requests cache
      inFlightRequests.invalidateAll();

      log.info("Invalidated {} cache entries", invalidatedCount.get());
      return invalidatedCount.get();
    } catch (Exception e) {
      log.error("Failed to invalidate cache", e);
      // 0 is returned both on failure and when nothing was cached.
      return 0;
    }
  }

  @Override
  public Map<String, MemberHealth> getMemberHealthMap() {
    // Returns a snapshot copy: callers cannot change the live map and do not see later updates.
    return new HashMap<>(memberHealthMap);
  }

  private MemberHealth getMemberHealth(String memberName) {
    return memberHealthMap.computeIfAbsent(memberName, MemberHealth::new);
  }

  @Override
  public TerraformGroupMetrics getMetrics() {
    return metrics;
  }

  @Override
  public TerraformGroupConfig getConfig() {
    return config;
  }

  /**
   * Check if a path is in the NotFound cache.
   * Helps avoid repeated queries to members for known 404s.
   *
   * @param path the URL path to check
   * @return true if the path is cached as NotFound
   */
  @Override
  public boolean isNotFoundCached(final String path) {
    String normalizedPath = StringUtils.prependIfMissing(path, "/");
    String key = "notfound:" + normalizedPath;
    // Entries vanish after the configured TTL, or earlier once more than 10000 are held.
    if (notFoundCache.getIfPresent(key) != null) {
      return true;
    }
    return false;
  }

  /**
   * Cache a NotFound result for a path.
   * Prevents repeated queries to members for known 404s.
   *
   * @param path the URL path that returned NotFound
   */
  @Override
  public void cacheNotFound(final String path) {
    String normalizedPath = StringUtils.prependIfMissing(path, "/");
    String key = "notfound:" + normalizedPath;
    notFoundCache.put(key, Boolean.TRUE);
    metrics.recordNotFoundCacheMiss();
    log.debug("Cached not-found for path: {}", normalizedPath);
  }

  /**
   * Get an in-flight request if one is being processed.
   * Prevents duplicate fetches when multiple requests come in for the same metadata.
   *
   * @param path the URL path
   * @return CompletableFuture with the response if in-flight, null otherwise
   */
  @Override
  @Nullable
  public CompletableFuture<Content> getInFlightRequest(final String path) {
    // With deduplication off this always returns null, and put and remove do nothing.
    if (!config.isRequestDeduplication()) {
      return null;
    }
    String normalizedPath = StringUtils.prependIfMissing(path, "/");
    return inFlightRequests.getIfPresent(normalizedPath);
  }

  /**
   * Register an in-flight request.
   * Other requests for the same path will wait for this one.
   *
   * @param path the URL path
   * @param future the CompletableFuture tracking the request
   */
  @Override
  public void putInFlightRequest(final String path, final CompletableFuture<Content> future) {
    if (!config.isRequestDeduplication()) {
      return;
    }
    String normalizedPath = StringUtils.prependIfMissing(path, "/");
    // An entry leaves on removeInFlightRequest, after 30 s, or when evicted beyond 1000 entries.
    inFlightRequests.put(normalizedPath, future);
  }

  /**
   * Remove an in-flight request from tracking.
   *
   * @param path the URL path
   */
  @Override
  public void removeInFlightRequest(final String path) {
    if (!config.isRequestDeduplication()) {
      return;
    }
    String normalizedPath = StringUtils.prependIfMissing(path, "/");
    inFlightRequests.invalidate(normalizedPath);
  }

  @Override
  public void invalidateGroupCaches() {
    log.info("Invalidating Terraform group caches of {}", getRepository().getName());
    // Member caches are handled first, then this group's stored metadata. invalidateAllCache logs
    // its own failures rather than throwing.
    super.invalidateGroupCaches();
    invalidateAllCache();
    log.info("Completed Terraform group cache invalidation for {}", getRepository().getName());
  }
}
