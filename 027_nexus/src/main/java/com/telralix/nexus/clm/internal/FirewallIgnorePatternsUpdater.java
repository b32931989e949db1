/*
 * Periodically pulls per-repository-format ignore regexps from the IQ server through the base REST
 * client and hands them to the patterns store. Each run is throttled by the time of the previous
 * attempt, so callers may invoke it as often as they like and at most one request per minute goes
 * out.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Worker that fetches the latest ignore patterns from IQ server and saves them to the patterns store.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud=true, community=true, pro=true)
public class FirewallIgnorePatternsUpdater
  extends ComponentSupport
  implements Runnable
{
  private static final int MINIMUM_UPDATE_PERIOD_MILLIS = 60 * 1000; // Get updates at most once a minute

  private final RestClientProvider restClientProvider;

  private final FirewallIgnorePatternsStore firewallIgnorePatternsStore;

  /**
   * Time of the last attempt, successful or not; it starts at 0, so the first run always issues a
   * request.
   */
  private long lastUpdated;

  @Autowired
  public FirewallIgnorePatternsUpdater(final RestClientProvider restClientProvider,
                                       final FirewallIgnorePatternsStore firewallIgnorePatternsStore)
  {
    this.restClientProvider = Preconditions.checkNotNull(restClientProvider);
    this.firewallIgnorePatternsStore = Preconditions.checkNotNull(firewallIgnorePatternsStore);
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized void run() {
    long requestTime = System.currentTimeMillis();

    // Example: a run at 1,000,000 ms sets lastUpdated. A run at 1,030,000 ms is only 30,000 ms
    // later and is skipped, while a run at 1,060,000 ms proceeds.
    if (requestTime - lastUpdated >= MINIMUM_UPDATE_PERIOD_MILLIS) {
      try {
        log.debug("Requesting latest ignore patterns from IQ server");

        com.telralix.clm.dto.model.component.FirewallIgnorePatterns patterns =
          restClientProvider.getBaseClient().getFirewallIgnorePatterns();

        firewallIgnorePatternsStore.save(patterns.regexpsByRepositoryFormat);
      }
      catch (UnsupportedOperationException ex) {
        log.debug("IQ Server doesn't support ignore patterns request: {}", ex.getMessage());
      }
      catch (RuntimeException | IOException ex) {
        log.warn("Could not update to latest ignore patterns from IQ Server, retrying later: {}",
                 ex.getMessage(), log.isDebugEnabled() ? ex : null);
      }
      finally {
        // Recorded in finally so that failed requests also wait out the full minute instead of
        // retrying on every call.
        lastUpdated = requestTime;
      }
    }
    else {
      log.debug("Skipped request for latest ignore patterns: {}ms since last update", requestTime - lastUpdated);
    }
  }
}
