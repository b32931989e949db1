/*
 * Keeps raw metric rows on the data store by delegating each call to MetricDAO through dao().
 * Writers such as ResponseSizeService add rows stamped with this node's id.
 * ContentUsageAggregationTask reads sums and maxima over ranges from these rows and deletes rows
 * older than two days. The component runs in the SCHEMAS lifecycle phase.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.telralix.analytics.internal.metrics.Metric;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.Collection;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link MetricStore} on the data store: raw values are recorded with this node's id; time ranges include their
 * start and exclude their end.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SCHEMAS)
public class MetricStoreImpl
    extends ConfigStoreSupport<MetricDAO>
    implements MetricStore
{
  private final NodeAccess nodeAccess;

  @Autowired
  public MetricStoreImpl(final DataSessionSupplier sessionSupplier, final NodeAccess nodeAccess) {
    super(sessionSupplier);
    this.nodeAccess = checkNotNull(nodeAccess);
  }

  @Override
  public void start() {
    // Obtaining the DAO here, during the SCHEMAS phase, happens before TASKS-phase components such
    // as ResponseSizeService start calling addMetricData.
    dao();
  }

  @Override
  public void stop() {
    // nothing to release, each call runs on its own session
  }

  @Override
  public Collection<Metric> getMetricRecords(
      final String metricName,
      final OffsetDateTime fromTimestamp,
      final OffsetDateTime toTimestamp)
  {
    return dao().browse(metricName, fromTimestamp, toTimestamp);
  }

  @Override
  public Long getSumMetricValue(
      final String metricName,
      final OffsetDateTime fromTimestamp,
      final OffsetDateTime toTimestamp)
  {
    // Returns null when no row falls in the range, and the aggregation task then writes no record
    // for that period.
    return dao().getSumMetricValue(metricName, fromTimestamp, toTimestamp);
  }

  @Override
  public Long getMaxMetricValue(
      final String metricName,
      final OffsetDateTime fromTimestamp,
      final OffsetDateTime toTimestamp)
  {
    return dao().getMaxMetricValue(metricName, fromTimestamp, toTimestamp);
  }

  @Override
  public void addMetricData(final String metricName, final long value, final OffsetDateTime timestamp) {
    // The node id is read from NodeAccess on every save, so each row records which node wrote it.
    dao().save(new MetricData(metricName, value, timestamp, nodeAccess.getId()));
  }

  @Override
  public void deleteBeforeDate(final String metricName, final OffsetDateTime timestampThreshold) {
    // The aggregation task calls this with a cutoff of now minus two days, after it has rolled the
    // previous day into its daily record.
    dao().deleteBeforeDate(metricName, timestampThreshold);
  }
}
