package com.telralix.analytics.internal.metrics;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.security.authc.NexusAuthenticationEvent;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Asynchronous service that caches account activity information in memory.
 * This information includes data such as successful login attempts.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class AccountActivityCacheService
    implements EventAware.Asynchronous
{
  /**
   * Cache for successful logins: userName -> timestamp
   */
  private final Map<String, Long> successfulLogins = new ConcurrentHashMap<>();

  /**
   * Handle NexusAuthenticationEvent to track successful logins
   * 
   * @param event the authentication event
   */
  @Subscribe
  public void on(final NexusAuthenticationEvent event) {
    String userName = event.getClientInfo().getUserid();

    // Only successful logins are kept. A later login by the same user overwrites the entry, so
    // each user holds just the latest time in epoch milliseconds.
    if (event.isSuccessful()) {
      // Record successful login with timestamp
      successfulLogins.put(userName, event.getEventDate().getTime());
    }
  }

  /**
   * Get the cached successful logins map
   * 
   * @return unmodifiable view of successful logins cache
   */
  public Map<String, Long> getSuccessfulLogins() {
    // This is a live read-only view: later logins and clearCache show through it, and writes
    // through it throw UnsupportedOperationException.
    return Collections.unmodifiableMap(successfulLogins);
  }

  /**
   * Clear the cache
   */
  public void clearCache() {
    successfulLogins.clear();
  }
}
