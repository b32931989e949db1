/*
 * Seeds the usage registry's component_total_count counter from the database once this service
 * starts. doStart schedules a single run of doHydration through the periodic job service. That run
 * asks the query service for the component count across all repositories the repository manager
 * browses, then adds it to the counter.
 */
package com.telralix.analytics.internal.service;

import com.codahale.metrics.MetricRegistry;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Objects;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Hydrates the component count metric on server start.
 */
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, pro = true, community = true)
public class ContentUsageMetricHydration
    extends StateGuardLifecycleSupport
{
  protected final PeriodicJobService jobService;
  private final RepositoryManager repositoryManager;
  private final CommonQueryDataService commonQueryDataService;
  /**
   * Must be the registry qualified as "usage". The counter is fetched by name on each use, and the
   * registry creates it if it does not exist yet.
   */
  private final MetricRegistry metricRegistry;

  @Autowired
  public ContentUsageMetricHydration(final PeriodicJobService jobService,
                                     final RepositoryManager repositoryManager,
                                     final CommonQueryDataService commonQueryDataService,
                                     final @Qualifier("usage") MetricRegistry metricRegistry)
  {
    this.jobService = Objects.requireNonNull(jobService);
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
    this.commonQueryDataService = Objects.requireNonNull(commonQueryDataService);
    this.metricRegistry = Objects.requireNonNull(metricRegistry);
  }

  @Override
  protected void doStart() throws Exception {
    // Hydration runs as a one-off job rather than inline, so starting does not wait on the count
    // query; the second argument goes to runOnce unchanged.
    jobService.runOnce(this::doHydration, 1);
  }

  /**
   * The guard lets the job's work proceed only while this component is in the STARTED state.
   */
  @Guarded(by = "STARTED")
  protected void doHydration() {
    log.debug("hydration for component_total_count metric started");
    log.debug("component_total_count value before hydration: {}", metricRegistry.counter("component_total_count").getCount());
    long count = getDbValue();
    log.debug("DB value of component_total_count metric for hydration : {}", count);
    // inc adds rather than sets: a counter already at 5 with a database count of 100 ends at 105,
    // so increments made before hydration are kept.
    metricRegistry.counter("component_total_count").inc(count);
    log.debug("component_total_count value after hydration: {}", metricRegistry.counter("component_total_count").getCount());
  }

  @Guarded(by = "STARTED")
  private long getDbValue() {
    return commonQueryDataService.getComponentCount(repositoryManager.browse());
  }
}
