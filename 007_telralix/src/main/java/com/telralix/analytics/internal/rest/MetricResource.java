/*
 * Serves stored analytics metrics as JSON over the internal UI REST path. The daily and hourly
 * endpoints read pre-aggregated values from the aggregated store over windows ending at the
 * request time. The minute endpoint returns raw records from the plain metric store. Each endpoint
 * requires an authenticated caller holding the nexus:metrics:read permission.
 */
package com.telralix.analytics.internal.rest;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.analytics.internal.metrics.Metric;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * The resource is registered only when nexus.analytics.enabled is "true" or not set at all, so the
 * endpoints disappear when analytics is explicitly disabled.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Path("/internal/ui")
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class MetricResource
extends ComponentSupport
implements Resource
{

  /**
   * Holds day- and hour-level rollups that the daily and hourly endpoints read.
   */
  private final AggregatedMetricsStore aggregatedMetricsStore;
  /**
   * Holds the individual metric records that the thirty-minute endpoint reads.
   */
  private final MetricStore metricStore;

  @Autowired
  public MetricResource(
      final AggregatedMetricsStore aggregatedMetricsStore,
      final MetricStore metricStore)
  {
    this.aggregatedMetricsStore = Preconditions.checkNotNull(aggregatedMetricsStore);
    this.metricStore = Preconditions.checkNotNull(metricStore);
  }

  @GET
  @Path("/metric/{name}/daily")
  @Timed
  @Produces(APPLICATION_JSON)
  @RequiresAuthentication
  @RequiresPermissions("nexus:metrics:read")
  public List<AggregatedMetric> getMetricDaily(@NotNull @PathParam("name") final String name) {
    // A single timestamp supplies both ends of the window, so the range spans exactly one calendar
    // month back from the moment of the call.
    OffsetDateTime now = OffsetDateTime.now();
    // The period string tells the store to return only day-level aggregates for the named metric
    // within that month.
    return aggregatedMetricsStore.browse(name, now.minusMonths(1), now, AnalyticsConstants.AggregationPeriod.day.toString());
  }

  @GET
  @Path("/metric/{name}/hourly")
  @Timed
  @Produces(APPLICATION_JSON)
  @RequiresAuthentication
  @RequiresPermissions("nexus:metrics:read")
  public List<AggregatedMetric> getMetricHourly(@NotNull @PathParam("name") String name) {
    OffsetDateTime now = OffsetDateTime.now();
    // Covers the last 24 hours of hour-level aggregates, with both bounds again taken from one
    // timestamp.
    return aggregatedMetricsStore.browse(name, now.minusDays(1), now, AnalyticsConstants.AggregationPeriod.hour.toString());
  }

  @GET
  @Path("/metric/{name}/minute")
  @Timed
  @Produces(APPLICATION_JSON)
  @RequiresAuthentication
  @RequiresPermissions("nexus:metrics:read")
  public Collection<Metric> getMetricsForLast30Minutes(@NotNull @PathParam("name") String name) {
    OffsetDateTime now = OffsetDateTime.now();
    // Returns unaggregated records from the last 30 minutes. Unlike the other endpoints, the
    // result comes from the raw metric store as a Collection rather than a List.
    return metricStore.getMetricRecords(name, now.minusMinutes(30), now);
  }
}
