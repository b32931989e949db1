package com.telralix.analytics.internal.metrics;

import com.telralix.analytics.internal.AnalyticsConstants;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

/**
 * Store for metric values rolled up by period. Only getLastValue takes the AggregationPeriod enum;
 * every other method takes the period as a string. UsageMetricsImpl passes AggregationPeriod names
 * such as hour, day and last_24h, so stored period strings need to match those names. The Long
 * results of getLastValue, getMaxMetricValue and getSumMetricValue may be null. UsageMetricsImpl
 * treats null as "no data" and leaves the key out of its report. addMetricData records a node id
 * but updateOrCreateMetricData does not. Use deleteBeforeDateByNode when deletion should apply to
 * a single node's records.
 */
public interface AggregatedMetricsStore
{
  /**
   * Gets last metric value for gauge based on period type
   *
   * @param metricName metric name
   * @param periodType period type
   * @return last metric value
   */
  Long getLastValue(final String metricName, final AnalyticsConstants.AggregationPeriod periodType);

  /**
   * Gets the maximum value of a given metric within specified time range
   *
   * @param metricName metric name
   * @param startDate start date
   * @param endDate end date
   * @param periodType the type of time period
   * @return max metric value
   */
  Long getMaxMetricValue(final String metricName, final OffsetDateTime startDate, final OffsetDateTime endDate, final String periodType);

  /**
   * Gets the sum of a given metric within specified time range
   *
   * @param metricName metric name
   * @param startDate start date
   * @param endDate end date
   * @param periodType the type of time period
   * @return sum metric value
   */
  Long getSumMetricValue(final String metricName, final OffsetDateTime startDate, final OffsetDateTime endDate, final String periodType);

  /**
   * Effectively allows to browse a list of aggregated metrics records within specified time range
   * @param metricName metric name
   * @param startDate start date
   * @param endDate end date
   * @param periodType the type of time period
   * @return a list of aggregated metrics
   */
  List<AggregatedMetric> browse(final String metricName, final OffsetDateTime startDate, final OffsetDateTime endDate, String periodType);

  /**
   * Inserts new aggregated metric record
   *
   * @param metricName metric name
   * @param metricValue metric value
   * @param metricDate metric date
   * @param periodType the type of time period
   * @param nodeId the node id
   */

  void addMetricData(String metricName, Long metricValue, OffsetDateTime metricDate, String periodType, String nodeId);

  /**
   * Gets a list of last N records for a given metric
   *
   * @param metricName metric name
   * @param periodType the type of time period
   * @param limit the number of records to return
   * @return a list of last N records
   */
  List<AggregatedMetric> getLastNRecords(String metricName, String periodType, int limit);

  /**
   * Updates or creates metric record
   * @param metricName metric name
   * @param metricValue metric value
   * @param timestamp timestamp
   * @param periodType period type
   */
  void updateOrCreateMetricData(String metricName, Long metricValue, OffsetDateTime timestamp, String periodType);

  /**
   * Gets aggregated metric records filtered by timestamp
   *
   * @param minAge the minimum age of metric to get
   * @return a collection of metric records
   */
  Collection<AggregatedMetric> getRecordsSince(OffsetDateTime minAge);

  /**
   * Deletes raw metric records older than a specified timestamp
   *
   * @param metricName the name of the metric
   * @param timestampThreshold the timestamp to delete records before
   * @param periodType PeriodType (week,month, year)
   */
  void deleteBeforeDate(String metricName, OffsetDateTime timestampThreshold, String periodType);

  /**
   * Deletes raw metric records older than a specified timestamp for a given node
   *
   * @param metricName the name of the metric
   * @param timestampThreshold the timestamp to delete records before
   * @param periodType PeriodType (week,month, year)
   */
  void deleteBeforeDateByNode(String metricName, OffsetDateTime timestampThreshold, String periodType, String nodeId);

}
