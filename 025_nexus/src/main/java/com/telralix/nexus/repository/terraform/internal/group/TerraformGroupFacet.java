package com.telralix.nexus.repository.terraform.internal.group;

import com.telralix.nexus.repository.terraform.internal.AssetKind;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Response;

/**
 * Facet for Terraform group-specific operations.
 *
 * <p>This facet extends GroupFacet to provide Terraform-specific
 * functionality such as cache management and response merging.</p>
 *
 * <p>The facet is attached to group repositories and provides:
 * <ul>
 *   <li>Cache coordination (get/put cached content)</li>
 *   <li>Response merging (combine versions from all members)</li>
 *   <li>Health tracking (monitor member status)</li>
 *   <li>Cache invalidation</li>
 *   <li>Request coalescing (deduplicate concurrent requests)</li>
 * </ul>
 */
@Facet.Exposed
public interface TerraformGroupFacet extends GroupFacet {

    /**
     * Get cached response for the given path.
     *
     * @param path the request path
     * @param assetKind the asset kind
     * @return cached content if available, null otherwise
     * @throws IOException if there's an error reading the cache
     */
    @Nullable
    Content getCached(String path, AssetKind assetKind) throws IOException;

    /**
     * Merge member responses and store the result in cache.
     *
     * @param path the request path
     * @param assetKind the asset kind
     * @param memberResponses map of member repositories to their responses
     * @param cacheKey the cache key
     * @return merged content, or null
     * @throws IOException if there's an error writing the cache
     */
    @Nullable
    Content mergeAndCache(String path, AssetKind assetKind,
            Map<Repository, Response> memberResponses, String cacheKey)
            throws IOException;

    /**
     * Merge member responses without caching.
     *
     * @param path the request path
     * @return merged content
     */
    Content mergeWithoutCaching(String path);

    /**
     * Check if cached content is stale and needs refresh.
     *
     * @param cachedContent the cached content
     * @return true if the content should be refreshed
     */
    boolean isStale(Content cachedContent);

    /**
     * Get metrics for this facet.
     *
     * @return metrics instance
     */
    TerraformGroupMetrics getMetrics();

    /**
     * Get health status of all members.
     *
     * @return map of member name to health status
     */
    Map<String, MemberHealth> getMemberHealthMap();

    /**
     * Get configuration for this facet.
     *
     * @return configuration
     */
    TerraformGroupConfig getConfig();

    /**
     * Check if a not-found result is cached for the given path.
     *
     * @param path the request path
     * @return true if a not-found response is cached
     */
    boolean isNotFoundCached(String path);

    /**
     * Cache a not-found result for the given path.
     *
     * @param path the request path
     */
    void cacheNotFound(String path);

    /**
     * Invalidate all cached entries for this group.
     *
     * @return number of invalidated entries
     */
    int invalidateAllCache();

    /**
     * Get an in-flight request for deduplication, if one exists.
     *
     * @param key the request key
     * @return the in-flight CompletableFuture, or null if no request is in-flight
     */
    @Nullable
    CompletableFuture<Content> getInFlightRequest(String key);

    /**
     * Register a new in-flight request for deduplication.
     *
     * @param key the request key
     * @param future the future representing the request in progress
     */
    void putInFlightRequest(String key, CompletableFuture<Content> future);

    /**
     * Remove a completed request from the in-flight map.
     *
     * @param key the request key
     */
    void removeInFlightRequest(String key);
}
