/*
 * Reports blob store statistics as gauges: store counts per type, group membership, blob and byte
 * totals per type, per-operation request totals per type, and how many stores of each type have
 * pre-signed URLs enabled. Most gauges walk blobStoreManager.browse() on every read. The two
 * per-type metric gauges share getBlobStoresByType and are cached for five minutes. reset() clears
 * the per-store operation counters that operationMetricsByType sums, so each later report covers
 * only what happened since the last reset.
 */
package com.telralix.analytics.internal;

import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.annotation.Gauge;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Streams;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;
import org.sonatype.nexus.blobstore.api.OperationMetrics;
import org.sonatype.nexus.blobstore.api.OperationType;
import org.sonatype.nexus.blobstore.group.BlobStoreGroup;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class BlobStoreAnalytics
    implements AnalyticsMarker
{
  private final BlobStoreManager blobStoreManager;

  @Autowired
  public BlobStoreAnalytics(final BlobStoreManager blobStoreManager) {
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
  }

  @Gauge(name = "nexus.analytics.blobstore_type_counts", absolute = true)
  public Map<String, Long> countByType() {
    // Groups by configuration type name. For example, stores of types File, File and S3 give
    // {File=2, S3=1}.
    return Streams.stream(blobStoreManager.browse())
        .collect(Collectors.groupingBy(t -> t.getBlobStoreConfiguration().getType(), Collectors.counting()));
  }

  @Gauge(name = "nexus.analytics.blobstore_group_counts", absolute = true)
  public Map<String, Object> countByGroup() {
    // For two groups with 2 and 3 members the result is {groups=2, members=[2, 3]}. The member
    // list follows browse order, one entry per group.
    return toGroupMemberCountMap(getBlobStoreGroups());
  }

  /**
   * Cached for five minutes, so reads within that window return the earlier list of per-type maps
   * without asking each store for metrics again.
   */
  @CachedGauge(name = "nexus.analytics.blobstore_metrics_by_type", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public List<Map<String, Object>> metricsByType() {
    return getBlobStoresByType().entrySet().stream()
        .map(entry -> aggregateMetrics(entry.getKey(), entry.getValue()))
        .collect(Collectors.toList());
  }

  /**
   * Cached like metricsByType. Because of this, a reset() inside the five-minute window can leave
   * earlier totals visible until the cache expires.
   */
  @CachedGauge(name = "nexus.analytics.blobstore_operation_metrics_by_type", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public List<Map<String, Object>> operationMetricsByType() {
    return getBlobStoresByType().entrySet().stream()
        .map(entry -> aggregateOperationMetrics(entry.getKey(), entry.getValue()))
        .collect(Collectors.toList());
  }

  @Gauge(name = "nexus.analytics.blobstore_pre_signed_url_enabled_by_type", absolute = true)
  public Map<String, Long> preSignedUrlEnabledByType() {
    // Stores whose flag is absent or false are filtered out, so a type with no enabled store has
    // no key at all rather than a zero count.
    return Streams.stream(blobStoreManager.browse())
        .map(BlobStore::getBlobStoreConfiguration)
        .filter(this::isPreSignedUrlEnabled)
        .collect(Collectors.groupingBy(BlobStoreConfiguration::getType, Collectors.counting()));
  }

  /**
   * Reads the attribute section named by the lowercased type, so type "S3" is looked up under
   * "s3". When the key is absent the result is FALSE. Otherwise the stored Boolean value is
   * returned as it is.
   */
  public Boolean isPreSignedUrlEnabled(final BlobStoreConfiguration blobStoreConfiguration) {
    String type = blobStoreConfiguration.getType();
    NestedAttributesMap attributes = blobStoreConfiguration.attributes(type.toLowerCase());
    if (attributes.contains("preSignedUrlEnabled")) {
      return attributes.get("preSignedUrlEnabled", Boolean.class);
    }
    return Boolean.FALSE;
  }

  private Map<String, List<BlobStore>> getBlobStoresByType() {
    return Streams.stream(blobStoreManager.browse()).collect(Collectors.groupingBy(blobstore -> blobstore.getBlobStoreConfiguration().getType()));
  }

  private List<BlobStoreGroup> getBlobStoreGroups() {
    return Streams.stream(blobStoreManager.browse())
        .filter(this::isBlobStoreGroup)
        .map(blobStore -> ((BlobStoreGroup) blobStore))
        .collect(Collectors.toList());
  }

  private Map<String, Object> toGroupMemberCountMap(final List<BlobStoreGroup> blobStoreGroups) {
    // The "groups" value is the number of groups. "members" holds one member count per group, in
    // the same order.
    return ImmutableMap.of("groups", blobStoreGroups.size(), "members", getCountPerMember(blobStoreGroups));
  }

  private List<Integer> getCountPerMember(final List<BlobStoreGroup> blobStoreGroups) {
    return blobStoreGroups.stream().map(this::getCountMembers).collect(Collectors.toList());
  }

  private boolean isBlobStoreGroup(final BlobStore blobStore) {
    // The configuration is null-checked before its type is compared. The match is exact, so only a
    // type of "Group" counts as a group.
    if (Objects.nonNull(blobStore.getBlobStoreConfiguration()) && blobStore.getBlobStoreConfiguration().getType().equals("Group")) {
      return true;
    }
    return false;
  }

  private int getCountMembers(final BlobStoreGroup blobStoreGroup) {
    return blobStoreGroup.getMembers().size();
  }

  private Map<String, Object> aggregateMetrics(final String type, final List<BlobStore> blobStores) {
    // Sums across every store of one type. For example, two stores holding 10 blobs and 400 bytes,
    // and 5 blobs and 100 bytes, give blob_count 15 and bytes 500.
    long blobs = 0;
    long bytes = 0;
    for (BlobStore blobStore : blobStores) {
      BlobStoreMetrics metrics = blobStore.getMetrics();
      blobs += metrics.getBlobCount();
      bytes += metrics.getTotalSize();
    }
    return ImmutableMap.of("type", type, "blob_count", blobs, "bytes", bytes);
  }

  /**
   * Aggregates operations metrics across BlobStores by operation type
   */
  private Map<String, Object> aggregateOperationMetrics(final String type, final List<BlobStore> blobStores) {
    // Four EnumMaps keyed by operation type, one per measure. merge with Long::sum adds each
    // store's value to the running total. An operation type that no store reports never gets a
    // key. EnumMap keeps its keys in enum declaration order.
    Map<OperationType, Long> totalSuccessfulRequests = new EnumMap<>(OperationType.class);
    Map<OperationType, Long> totalErrorRequests = new EnumMap<>(OperationType.class);
    Map<OperationType, Long> totalTimeOnRequests = new EnumMap<>(OperationType.class);
    Map<OperationType, Long> totalBlobSizeOnRequests = new EnumMap<>(OperationType.class);

    for (BlobStore blobStore : blobStores) {
      for (Map.Entry<OperationType, OperationMetrics> metricsEntry : blobStore.getOperationMetricsByType().entrySet()) {
        OperationType operationType = metricsEntry.getKey();
        OperationMetrics operationMetrics = metricsEntry.getValue();
        // For example, if one store reports 3 successful requests of an operation type and another
        // reports 4 of the same type, the merged total is 7.
        totalSuccessfulRequests.merge(operationType, operationMetrics.getSuccessfulRequests(), Long::sum);
        totalErrorRequests.merge(operationType, operationMetrics.getErrorRequests(), Long::sum);
        totalTimeOnRequests.merge(operationType, operationMetrics.getTimeOnRequests(), Long::sum);
        totalBlobSizeOnRequests.merge(operationType, operationMetrics.getBlobSize(), Long::sum);
      }
    }

    return ImmutableMap.<String, Object>builder()
        .put("type", type)
        .put("total_successful_requests", totalSuccessfulRequests)
        .put("total_error_requests", totalErrorRequests)
        .put("total_time_on_requests", totalTimeOnRequests)
        .put("total_blob_size_on_requests", totalBlobSizeOnRequests)
        .build();
  }

  /**
   * Clear operation metrics for all BlobStores.
   */
  @Override
  public void reset() {
    // Calls clearOperationMetrics on every store the manager lists. This affects only the
    // operation counters, not the blob counts or sizes.
    StreamSupport.stream(blobStoreManager.browse().spliterator(), false).forEach(BlobStore::clearOperationMetrics);
  }
}
