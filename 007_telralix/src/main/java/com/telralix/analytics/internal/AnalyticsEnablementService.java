/*
 * Starts and stops the scheduled analytics reporter in response to capability events of the
 * analytics capability type, and ignores events of other types. Passivation and removal stop the
 * reporter. Activation and update start it only when the capability is active, enabled and has
 * submission on, and stop it otherwise. The bean exists only when nexus.analytics.enabled is true
 * or unset. Start and stop failures are logged at debug level and are not rethrown to the event
 * bus.
 */
package com.telralix.analytics.internal;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.AnalyticsScheduledReporter;
import com.telralix.analytics.internal.capability.AnalyticsCapability;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.capability.CapabilityContext;
import org.sonatype.nexus.capability.CapabilityEvent;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.common.event.EventAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud=true, community=true, pro=true)
@ConditionalOnProperty(name="nexus.analytics.enabled", havingValue="true", matchIfMissing=true)
public class AnalyticsEnablementService
    extends ComponentSupport
    implements EventAware
{
  private AnalyticsScheduledReporter service;

  @Autowired
  public AnalyticsEnablementService(AnalyticsScheduledReporter service) {
    this.service = Preconditions.checkNotNull(service);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final CapabilityEvent.BeforePassivated event) {
    if (isRelevant(event)) stopService();
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final CapabilityEvent.AfterRemove event) {
    if (isRelevant(event)) stopService();
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final CapabilityEvent.AfterActivated event) {
    if (isRelevant(event)) maybeStartService(event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final CapabilityEvent.AfterUpdate event) {
    if (isRelevant(event)) maybeStartService(event);
  }

  private void maybeStartService(final CapabilityEvent event) {
    final CapabilityReference ref = event.getReference();
    CapabilityContext context = ref.context();
    // Only start the reporter if the capability is active, enabled and has submission turned on
    if (context.isActive() && context.isEnabled() && ref.capabilityAs(AnalyticsCapability.class).isSubmitEnabled()) {
      startService();
    }
    else {
      stopService();
    }
  }

  private void startService() {
    try {
      // Because of the isStarted guard, repeated activation or update events leave an already
      // running reporter alone instead of starting it a second time.
      if (!service.isStarted()) {
        service.start();
      }
    }
    catch (Exception e) {
      log.debug("Failed to start analytics service", e);
    }
  }

  private boolean isRelevant(final CapabilityEvent event) {
    return AnalyticsCapability.TYPE.equals(event.getReference().context().type());
  }

  private void stopService() {
    try {
      // A reporter that is already stopped is skipped, so passivation followed by removal stops it
      // only once.
      if (service.isStarted()) {
        service.stop();
      }
    }
    catch (Exception e) {
      log.debug("Failed to stop analytics service", e);
    }
  }
}
