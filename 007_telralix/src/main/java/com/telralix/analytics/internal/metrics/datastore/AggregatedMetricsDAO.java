/*
 * Declares the queries on aggregated metric rows that AggregatedMetricsStoreImpl runs through
 * dao(). The statements are bound by the MyBatis @Param names, so renaming a parameter here means
 * renaming it in the mapped statement too.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.telralix.analytics.internal.metrics.AggregatedMetric;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.ContentDataAccess;

/**
 * The aggregated metrics table.
 */
public interface AggregatedMetricsDAO
    extends ContentDataAccess
{
  /**
   * Inserts a new row. updateOrCreateMetricData calls this only after updateValue reports that no
   * row changed.
   */
  void save(AggregatedMetricData data);

  /**
   * Sets the value of the metric's record of the period starting at the date; the count of records changed.
   */
  int updateValue(AggregatedMetricData data);

  @Nullable
  Long getLastValue(@Param("metricName") String name, @Param("periodType") String periodType);

  /**
   * Returns null when no row matches. The aggregation task then stores nothing, and the evaluator
   * reports 0.
   */
  @Nullable
  Long getMaxMetricValue(
      @Param("metricName") String name,
      @Param("start") OffsetDateTime start,
      @Param("end") OffsetDateTime end,
      @Param("periodType") String periodType);

  @Nullable
  Long getSumMetricValue(
      @Param("metricName") String name,
      @Param("start") OffsetDateTime start,
      @Param("end") OffsetDateTime end,
      @Param("periodType") String periodType);

  List<AggregatedMetric> browse(
      @Param("metricName") String name,
      @Param("start") OffsetDateTime start,
      @Param("end") OffsetDateTime end,
      @Param("periodType") String periodType);

  List<AggregatedMetric> getLastNRecords(
      @Param("metricName") String name,
      @Param("periodType") String periodType,
      @Param("limit") int limit);

  Collection<AggregatedMetric> getRecordsSince(@Param("since") OffsetDateTime since);

  /**
   * The store's deleteBeforeDate passes a null nodeId. deleteBeforeDateByNode passes a node id.
   */
  void deleteBeforeDate(
      @Param("metricName") String name,
      @Param("cutoff") OffsetDateTime cutoff,
      @Param("periodType") String periodType,
      @Nullable @Param("nodeId") String nodeId);
}
