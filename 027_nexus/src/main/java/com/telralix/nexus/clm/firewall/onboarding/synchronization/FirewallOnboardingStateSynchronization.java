/*
 * Runs every registered state synchronization procedure over each repository in a list and records
 * in a cache when a pass last changed something. synchronize feeds each RepositoryDTO to all
 * procedures in list order. It catches each procedure's exception, so one failure does not stop
 * the remaining procedures or repositories. The current time is stored only when at least one
 * procedure reported a change. The timestamp cache handle is obtained lazily on first read or
 * write, under a fixed cache name and key.
 */
package com.telralix.nexus.clm.firewall.onboarding.synchronization;

import com.telralix.clm.dto.model.repository.RepositoryDTO;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.cache.expiry.Duration;

import org.apache.commons.collections4.CollectionUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.cache.CacheManager;
import org.sonatype.nexus.cache.NexusCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "nexus.firewall.onboarding.enabled", havingValue = "true", matchIfMissing = true)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallOnboardingStateSynchronization
    extends ComponentSupport
{
  public static final String CACHE_NAME = "FIREWALL.ONBOARDING.SYNCHRONIZATION.TASK";

  public static final String CACHE_KEY = "LAST_SYNCHRONIZATION_TIMESTAMP";

  /**
   * Entries are requested with a 365-day expiry. An absent entry reads as 0 through
   * getLastSynchronizationTimestamp.
   */
  public static final Duration CACHE_EXPIRE_AFTER = new Duration(TimeUnit.DAYS, 365);

  private final List<FirewallOnboardingStateSynchronizationProcedure> stateSynchronizationProcedures;

  private final CacheManager<String, String> cacheManager;

  /**
   * The field is volatile so a handle set in maybeCreateCache is visible to other threads.
   */
  private volatile NexusCache<String, String> lastSynchronizationTimestampCache;

  @Autowired
  public FirewallOnboardingStateSynchronization(
      final List<FirewallOnboardingStateSynchronizationProcedure> stateSynchronizationProcedures,
      final CacheManager<String, String> cacheManager)
  {
    this.stateSynchronizationProcedures = Objects.requireNonNull(stateSynchronizationProcedures);
    this.cacheManager = Objects.requireNonNull(cacheManager);
  }

  public void synchronize(final List<RepositoryDTO> repositoryDTOList) {
    // A null or empty list returns at once, without reading or writing the timestamp.
    if (CollectionUtils.isEmpty(repositoryDTOList)) {
      return;
    }

    log.debug("Synchronizing repository size {} lastSynchronizationTimestamp {}.", repositoryDTOList.size(),
        getLastSynchronizationTimestamp());

    boolean wereAnyRepositoryUpdated = false;
    for (final RepositoryDTO repositoryDTO : repositoryDTOList) {
      log.debug("Synchronizing repository {} lastSynchronizationTimestamp {}.", repositoryDTO.name,
          getLastSynchronizationTimestamp());

      for (final FirewallOnboardingStateSynchronizationProcedure procedure : stateSynchronizationProcedures) {
        try {
          // The flag only ever turns on: once any procedure returns true for any repository, the
          // timestamp is written after the loop. Example: with three repositories and only the
          // second changed, there is one put at the end.
          boolean updated = procedure.consume(repositoryDTO);

          wereAnyRepositoryUpdated = wereAnyRepositoryUpdated || updated;
        }
        catch (final Exception e) {
          // The exception is passed as the final argument only at debug level, so the stack trace
          // is logged only then; otherwise just the message appears.
          log.error("State synchronization procedure error '{}' lastSynchronizationTimestamp {}.",
              e.getMessage(), getLastSynchronizationTimestamp(), log.isDebugEnabled() ? e : null);
        }
      }
    }

    log
        .debug("Synchronizing has been finished repository size {} lastSynchronizationTimestamp {}.",
            repositoryDTOList.size(), getLastSynchronizationTimestamp());

    // A pass with no change leaves the earlier timestamp in place.
    if (wereAnyRepositoryUpdated) {
      putLastSynchronizationTimestamp(System.currentTimeMillis());
    }
  }

  private void maybeCreateCache() {
    if (lastSynchronizationTimestampCache == null) {
      log.debug("Creating {} cache", CACHE_NAME);
      lastSynchronizationTimestampCache = cacheManager.getCache(CACHE_NAME, String.class, String.class,
          CACHE_EXPIRE_AFTER);
      log.debug("Created {} cache", CACHE_NAME);
    }
  }

  public Long getLastSynchronizationTimestamp() {
    maybeCreateCache();
    // The stored string is parsed with Long.parseLong; when no entry is present the result is 0.
    return lastSynchronizationTimestampCache.get(CACHE_KEY).map(Long::parseLong).orElse(0L);
  }

  protected void putLastSynchronizationTimestamp(final Long lastSynchronizationTimestamp) {
    maybeCreateCache();
    lastSynchronizationTimestampCache.put(CACHE_KEY, lastSynchronizationTimestamp.toString());
  }
}
