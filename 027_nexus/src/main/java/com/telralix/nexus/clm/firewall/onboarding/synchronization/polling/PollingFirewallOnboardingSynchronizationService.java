/*
 * Polls the firewall onboarding endpoint for configuration changes and passes the returned
 * repositories to FirewallOnboardingStateSynchronization. doSynchronization reads the last
 * synchronization timestamp from that component, asks getConfiguredRepositories for a status and a
 * repository list, and calls synchronize only on HTTP 200. A 404, any other status and any
 * exception are logged and otherwise ignored. The active flag tells isActive whether a run is in
 * progress, and two further flags keep repeated 404s and connection failures from flooding the
 * warning log.
 */
package com.telralix.nexus.clm.firewall.onboarding.synchronization.polling;

import com.telralix.clm.dto.model.repository.RepositoryDTO;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.firewall.onboarding.client.FirewallOnboardingClient;
import com.telralix.nexus.clm.firewall.onboarding.client.FirewallOnboardingClientHelper;
import com.telralix.nexus.clm.firewall.onboarding.synchronization.FirewallOnboardingStateSynchronization;
import com.telralix.nexus.clm.firewall.onboarding.synchronization.FirewallOnboardingSynchronizationService;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Synchronizes repositories based on firewall onboarding state.
 *
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(
    cloud = true,
    community = true,
    pro = true
)
@ConditionalOnProperty(
    name = "nexus.firewall.onboarding.enabled",
    havingValue = "true",
    matchIfMissing = true
)
public class PollingFirewallOnboardingSynchronizationService
    extends ComponentSupport
    implements FirewallOnboardingSynchronizationService
{
  /**
   * Set on entry to doSynchronization and cleared at its end; both catch blocks handle their
   * exceptions instead of rethrowing, so the clear runs after any Exception.
   */
  private final AtomicBoolean active = new AtomicBoolean();

  private final FirewallOnboardingClient firewallOnboardingClient;

  private final FirewallOnboardingClientHelper firewallOnboardingClientHelper;

  private final FirewallOnboardingStateSynchronization firewallOnboardingStateSynchronization;

  /**
   * Once the first 404 sets it, nothing clears it, so later 404s log at debug for the life of this
   * bean, even after a successful poll.
   */
  private boolean warnLogged = false;

  /**
   * Cleared after each 200 response. For example, two IOExceptions in a row give one warning and
   * one debug line, and after a 200 the next IOException warns again.
   */
  private final AtomicBoolean connectionErrorLogged = new AtomicBoolean(false);

  @Autowired
  public PollingFirewallOnboardingSynchronizationService(
      final FirewallOnboardingClient firewallOnboardingClient,
      final FirewallOnboardingClientHelper firewallOnboardingClientHelper,
      final FirewallOnboardingStateSynchronization firewallOnboardingStateSynchronization)
  {
    this.firewallOnboardingClient = Objects.requireNonNull(firewallOnboardingClient);
    this.firewallOnboardingClientHelper = Objects.requireNonNull(firewallOnboardingClientHelper);
    this.firewallOnboardingStateSynchronization = Objects.requireNonNull(firewallOnboardingStateSynchronization);
  }

  @Override
  public boolean isActive() {
    return active.get();
  }

  @Override
  public void doSynchronization() {
    active.set(true);
    final long lastSynchronizationTimestamp =
        firewallOnboardingStateSynchronization.getLastSynchronizationTimestamp();
    try {
      final Map.Entry<StatusLine, List<RepositoryDTO>> result = getConfiguredRepositories(lastSynchronizationTimestamp);
      final StatusLine statusLine = result.getKey();
      // Only a 200 response carries a deserialized list; other statuses come with an empty list
      // that is never used.
      if (statusLine.getStatusCode() == 200) {
        firewallOnboardingStateSynchronization.synchronize(result.getValue());
        connectionErrorLogged.set(false); // Reset on successful connection
      }
      else if (statusLine.getStatusCode() == 404) {
        if (!warnLogged) {
          log.warn("Firewall onboarding 'getConfigurationChanges' endpoint respond 404(Not found). "
              + "Firewall might not support the endpoint yet.");
          warnLogged = true;
        }
        else {
          log.debug("Firewall onboarding 'getConfigurationChanges' endpoint respond 404(Not found). "
              + "Firewall might not support the endpoint yet.");
        }
      }
      else {
        log.debug("Unable to process such case. Firewall 'getConfigurationChanges' endpoint "
                + "respond {} lastSynchronizationTimestamp {}.", statusLine.getStatusCode(),
            lastSynchronizationTimestamp);
      }
    }
    catch (IOException e) {
      // Connection errors - warn only once until the next successful synchronization
      if (connectionErrorLogged.compareAndSet(false, true)) {
        // The full exception is passed when debug logging is enabled and only its message
        // otherwise, which keeps the warning to one line.
        log.warn("Firewall onboarding synchronization connection problem: {}",
            log.isDebugEnabled() ? e : e.getMessage());
      } else {
        log.debug("Firewall onboarding synchronization connection problem: {}", e.getMessage());
      }
    }
    catch (Exception e) {
      // Unexpected errors - always log as error with full stack trace
      log.error("Firewall onboarding synchronization error", e);
    }
    active.set(false);
  }

  private Map.Entry<StatusLine, List<RepositoryDTO>> getConfiguredRepositories(final long lastSynchronizationTimestamp)
      throws Exception
  {
    // try-with-resources closes the response when the method leaves, so the body must be
    // deserialized inside the block; the supplier hands the entity's stream to the helper. Errors
    // from the request or from deserialize propagate to doSynchronization, which sends IOException
    // to the connection-error branch.
    try (final CloseableHttpResponse response =
        firewallOnboardingClient.getConfigurationChanges(lastSynchronizationTimestamp)) {
      final StatusLine statusLine = response.getStatusLine();
      if (statusLine.getStatusCode() == 200) {
        return new AbstractMap.SimpleEntry<>(
            statusLine,
            firewallOnboardingClientHelper.deserialize(() -> response.getEntity().getContent()));
      }
      return new AbstractMap.SimpleEntry<>(statusLine, Collections.emptyList());
    }
  }
}
