/*
 * Declares the MyBatis data access for stored metric values. It saves one record, takes the
 * maximum or the sum of a named metric over a start-to-end window, lists the metrics in such a
 * window, and deletes a metric's rows older than a cutoff. The @Param names are the placeholder
 * names the mapped SQL refers to.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.telralix.analytics.internal.metrics.Metric;

import java.time.OffsetDateTime;
import java.util.Collection;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.ContentDataAccess;

public interface MetricDAO
    extends ContentDataAccess
{
  void save(MetricData data);

  Long getMaxMetricValue(
      @Param("metricName") String name,
      @Param("start") OffsetDateTime start,
      @Param("end") OffsetDateTime end);

  Long getSumMetricValue(
      @Param("metricName") String name,
      @Param("start") OffsetDateTime start,
      @Param("end") OffsetDateTime end);

  Collection<Metric> browse(
      @Param("metricName") String name,
      @Param("start") OffsetDateTime start,
      @Param("end") OffsetDateTime end);

  void deleteBeforeDate(
      @Param("metricName") String name,
      @Param("cutoff") OffsetDateTime cutoff);
}
