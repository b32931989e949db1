/*
 * Runs as a managed lifecycle service in the SERVICES phase and, while started, periodically asks
 * the CacheStore to drop stale entries. The interval is read in minutes from a property,
 * defaulting to 60.
 */
package com.telralix.nexus.distributed.cache;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.sqlcache.store.CacheStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SERVICES;

@ManagedLifecycle(phase = SERVICES)
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.sql.cache.enabled", havingValue = "true")
public class SqlCacheService
    extends LifecycleSupport
{

  private final CacheStore store;

  private final PeriodicJobService periodicJobService;

  private final int clearIntervalMin;

  private PeriodicJobService.PeriodicJob clearTask;

  @Inject
  public SqlCacheService(
      final CacheStore store,
      final PeriodicJobService periodicJobService,
      @Value("${nexus.datastore.sql.cache.clearInterval:60}") final int clearIntervalMin)
  {
    this.store = checkNotNull(store);
    this.periodicJobService = checkNotNull(periodicJobService);
    // Rejects zero or negative intervals at construction with IllegalStateException, e.g.
    // clearInterval=0.
    checkState(clearIntervalMin > 0, "Clear time interval should be positive");
    this.clearIntervalMin = clearIntervalMin;
  }

  @Override
  protected void doStart() throws Exception {
    log.debug("Starting SQL cache cleanup task with time interval: {} minutes", clearIntervalMin);
    periodicJobService.startUsing();
    // The schedule period is given in seconds, so minutes are multiplied by 60: the default 60
    // becomes 3600. startUsing is called before scheduling, and doStop reverses this order.
    clearTask = periodicJobService.schedule(this::clearStale, clearIntervalMin * 60);
  }

  @Override
  protected void doStop() throws Exception {
    // clearTask is assigned only in doStart, so stopping assumes a prior successful start.
    clearTask.cancel();
    periodicJobService.stopUsing();
  }

  private void clearStale() {
    log.debug("Removing stale cache data");
    store.removeStale();
  }

}
