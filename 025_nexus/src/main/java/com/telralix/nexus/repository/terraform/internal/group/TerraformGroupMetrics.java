/*
 * Registers and updates Dropwizard metrics for one group repository, all named under a
 * per-repository prefix. The constructor creates every counter, histogram, timer and meter up
 * front, so the record methods only increment, update or mark them. The start timer methods hand
 * back a context that the caller must stop. A cache entry count is also kept in a local atomic
 * value outside the registry. The getters and getCacheHitRate read the live counts back.
 */
package com.telralix.nexus.repository.terraform.internal.group;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Metrics collection for Terraform group repositories.
 *
 * <p>This class provides counters, histograms, meters and timers for monitoring
 * group repository performance, cache behavior, and member health.</p>
 */
public class TerraformGroupMetrics {

    /**
     * MetricRegistry.name joins its parts with dots, so a repository named "tf" gets names such as
     * "terraform.group.tf.cache.hits".
     */
    private static final String PREFIX = "terraform.group";

    private final String repositoryName;

    // Cache metrics
    private final Counter cacheHits;

    private final Counter cacheMisses;

    private final Counter cacheInvalidations;

    private final Histogram cacheSize;

    // Merge metrics
    private final Timer mergeDuration;

    private final Histogram membersQueried;

    // Member health metrics
    private final Counter memberQueries;

    private final Counter memberFailures;

    private final Timer memberResponseTime;

    // Event metrics
    private final Meter assetCreatedEvents;

    private final Meter assetDeletedEvents;

    private final Meter componentDeletedEvents;

    // Not-found cache metrics
    private final Counter notFoundCacheHits;

    private final Counter notFoundCacheMisses;

    // Deduplication metrics
    private final Counter deduplicatedRequests;

    // Cache entry tracking
    private final AtomicLong cacheEntries = new AtomicLong(0);

    /**
     * The registry's counter, histogram, timer and meter methods return an already registered
     * metric of the same name, so two instances built for the same repository name share the same
     * underlying metrics. A name already taken by a metric of another type makes registration
     * throw IllegalArgumentException.
     */
    public TerraformGroupMetrics(MetricRegistry metricRegistry, String repositoryName) {
        this.repositoryName = repositoryName;

        // Initialize cache metrics
        this.cacheHits = metricRegistry.counter(
                MetricRegistry.name(PREFIX, repositoryName, "cache", "hits"));
        this.cacheMisses = metricRegistry.counter(
                MetricRegistry.name(PREFIX, repositoryName, "cache", "misses"));
        this.cacheInvalidations = metricRegistry.counter(
                MetricRegistry.name(PREFIX, repositoryName, "cache", "invalidations"));
        // Each update is one sample in a distribution of byte sizes, not a running total of the
        // cache's size.
        this.cacheSize = metricRegistry.histogram(
                MetricRegistry.name(PREFIX, repositoryName, "cache", "size", "bytes"));

        // Initialize merge metrics
        this.mergeDuration = metricRegistry.timer(
                MetricRegistry.name(PREFIX, repositoryName, "merge", "duration"));
        this.membersQueried = metricRegistry.histogram(
                MetricRegistry.name(PREFIX, repositoryName, "merge", "members_queried"));

        // Initialize member health metrics
        this.memberQueries = metricRegistry.counter(
                MetricRegistry.name(PREFIX, repositoryName, "member", "queries"));
        this.memberFailures = metricRegistry.counter(
                MetricRegistry.name(PREFIX, repositoryName, "member", "failures"));
        this.memberResponseTime = metricRegistry.timer(
                MetricRegistry.name(PREFIX, repositoryName, "member", "response_time"));

        // Initialize event metrics
        this.assetCreatedEvents = metricRegistry.meter(
                MetricRegistry.name(PREFIX, repositoryName, "events", "asset_created"));
        this.assetDeletedEvents = metricRegistry.meter(
                MetricRegistry.name(PREFIX, repositoryName, "events", "asset_deleted"));
        this.componentDeletedEvents = metricRegistry.meter(
                MetricRegistry.name(PREFIX, repositoryName, "events", "component_deleted"));

        // Initialize not-found cache metrics
        this.notFoundCacheHits = metricRegistry.counter(
                MetricRegistry.name(PREFIX, repositoryName, "cache", "notfound", "hits"));
        this.notFoundCacheMisses = metricRegistry.counter(
                MetricRegistry.name(PREFIX, repositoryName, "cache", "notfound", "misses"));

        // Initialize deduplication metrics
        this.deduplicatedRequests = metricRegistry.counter(
                MetricRegistry.name(PREFIX, repositoryName, "deduplication", "saved"));
    }

    // Cache metric recording methods

    public void recordCacheHit() {
        cacheHits.inc();
    }

    public void recordCacheMiss() {
        cacheMisses.inc();
    }

    public void recordCacheInvalidation() {
        cacheInvalidations.inc();
    }

    public void recordCacheSize(long sizeBytes) {
        cacheSize.update(sizeBytes);
    }

    // Merge metric recording methods

    public Timer.Context startMergeTimer() {
        // Elapsed time is recorded only when the returned context is stopped or closed, so callers
        // should close it in a finally block or a try-with-resources.
        return mergeDuration.time();
    }

    /**
     * Records one sample per merge: how many members were asked for that request.
     */
    public void recordMembersQueried(int count) {
        membersQueried.update(count);
    }

    // Member health metric recording methods

    public void recordMemberQuery() {
        memberQueries.inc();
    }

    public void recordMemberFailure() {
        memberFailures.inc();
    }

    /**
     * Works like startMergeTimer, but for a single member's response; an unclosed context records
     * nothing.
     */
    public Timer.Context startMemberResponseTimer() {
        return memberResponseTime.time();
    }

    // Event metric recording methods

    public void recordAssetCreatedEvent() {
        assetCreatedEvents.mark();
    }

    public void recordAssetDeletedEvent() {
        assetDeletedEvents.mark();
    }

    public void recordComponentDeletedEvent() {
        componentDeletedEvents.mark();
    }

    // Not-found cache metric recording methods

    public void recordNotFoundCacheHit() {
        notFoundCacheHits.inc();
    }

    public void recordNotFoundCacheMiss() {
        notFoundCacheMisses.inc();
    }

    // Deduplication metric recording methods

    public void recordDeduplicatedRequest() {
        deduplicatedRequests.inc();
    }

    // Cache entry tracking

    public void incrementCacheEntries() {
        // cacheEntries is not registered in the MetricRegistry, so it starts at zero for each new
        // instance and is not shared even when the registry metrics are. Keeping it accurate
        // relies on callers pairing each increment with a decrement.
        cacheEntries.incrementAndGet();
    }

    public void decrementCacheEntries() {
        cacheEntries.decrementAndGet();
    }

    public long getCacheEntries() {
        return cacheEntries.get();
    }

    /**
     * Get the cache hit rate.
     *
     * @return ratio of cache hits to cache lookups, or 0.0 if there were none
     */
    public double getCacheHitRate() {
        // Reads both counts separately, not as one snapshot. For example, 3 hits and 1 miss give 3
        // / 4 = 0.75. The zero check avoids 0 / 0, which would return NaN before any lookup is
        // recorded.
        long hits = cacheHits.getCount();
        long misses = cacheMisses.getCount();
        long total = hits + misses;
        if (total == 0) {
            return 0.0;
        }
        return (double) hits / total;
    }

    // Getters for metrics

    public String getRepositoryName() {
        return repositoryName;
    }

    /**
     * These getters return live counts from the shared registry metrics, so they include updates
     * made through any instance with the same repository name.
     */
    public long getCacheHitsCount() {
        return cacheHits.getCount();
    }

    public long getCacheMissesCount() {
        return cacheMisses.getCount();
    }

    public long getCacheInvalidationsCount() {
        return cacheInvalidations.getCount();
    }

    public long getMemberQueriesCount() {
        return memberQueries.getCount();
    }

    public long getMemberFailuresCount() {
        return memberFailures.getCount();
    }

    public long getNotFoundCacheHitsCount() {
        return notFoundCacheHits.getCount();
    }

    public long getDeduplicatedRequestsCount() {
        return deduplicatedRequests.getCount();
    }
}
