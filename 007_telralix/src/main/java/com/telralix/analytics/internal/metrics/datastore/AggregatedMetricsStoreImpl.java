/*
 * Implements the aggregated metrics store as a thin layer over AggregatedMetricsDAO, which each
 * call obtains through dao() from ConfigStoreSupport. Only updateOrCreateMetricData adds logic of
 * its own: an update, followed by an insert when no row changed. Reads pass the DAO's null through
 * when no row matches. The period type travels as an AggregationPeriod name string.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * {@link AggregatedMetricsStore} on the data store; a record is a metric's value over the period of the type that
 * starts at its date, and date ranges include both ends.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class AggregatedMetricsStoreImpl
    extends ConfigStoreSupport<AggregatedMetricsDAO>
    implements AggregatedMetricsStore
{
  @Autowired
  public AggregatedMetricsStoreImpl(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  /**
   * This takes the enum and converts it with name(), while the other methods take the name string
   * directly.
   */
  @Override
  public Long getLastValue(final String metricName, final AggregationPeriod periodType) {
    return dao().getLastValue(metricName, periodType.name());
  }

  @Override
  public Long getMaxMetricValue(
      final String metricName,
      final OffsetDateTime startDate,
      final OffsetDateTime endDate,
      final String periodType)
  {
    return dao().getMaxMetricValue(metricName, startDate, endDate, periodType);
  }

  @Override
  public Long getSumMetricValue(
      final String metricName,
      final OffsetDateTime startDate,
      final OffsetDateTime endDate,
      final String periodType)
  {
    return dao().getSumMetricValue(metricName, startDate, endDate, periodType);
  }

  @Override
  public List<AggregatedMetric> browse(
      final String metricName,
      final OffsetDateTime startDate,
      final OffsetDateTime endDate,
      final String periodType)
  {
    return dao().browse(metricName, startDate, endDate, periodType);
  }

  /**
   * A plain insert with an explicit node id. Unlike updateOrCreateMetricData, it does not look for
   * an existing row first.
   */
  @Override
  public void addMetricData(
      final String metricName,
      final Long metricValue,
      final OffsetDateTime metricDate,
      final String periodType,
      final String nodeId)
  {
    dao().save(new AggregatedMetricData(metricName, metricValue, metricDate, periodType, nodeId));
  }

  @Override
  public List<AggregatedMetric> getLastNRecords(final String metricName, final String periodType, final int limit) {
    return dao().getLastNRecords(metricName, periodType, limit);
  }

  /**
   * The method is synchronized, so within this singleton two concurrent calls for the same metric,
   * date and period cannot both see 0 updated rows and both insert. Example: when the task reruns
   * within the same hour, the current-hour record already exists, updateValue returns 1, and the
   * value is replaced rather than duplicated.
   */
  @Override
  public synchronized void updateOrCreateMetricData(
      final String metricName,
      final Long metricValue,
      final OffsetDateTime timestamp,
      final String periodType)
  {
    AggregatedMetricData data = new AggregatedMetricData(metricName, metricValue, timestamp, periodType, null);
    if (dao().updateValue(data) == 0) {
      dao().save(data);
    }
  }

  @Override
  public Collection<AggregatedMetric> getRecordsSince(final OffsetDateTime minAge) {
    return dao().getRecordsSince(minAge);
  }

  /**
   * The aggregation task calls this to drop hour and last_24h rows older than 31 days. A null node
   * id is passed alongside the name, cutoff and period.
   */
  @Override
  public void deleteBeforeDate(final String metricName, final OffsetDateTime timestampThreshold, final String periodType) {
    dao().deleteBeforeDate(metricName, timestampThreshold, periodType, null);
  }

  @Override
  public void deleteBeforeDateByNode(
      final String metricName,
      final OffsetDateTime timestampThreshold,
      final String periodType,
      final String nodeId)
  {
    dao().deleteBeforeDate(metricName, timestampThreshold, periodType, nodeId);
  }
}
