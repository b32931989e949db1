/*
 * Stops the plain and the secure connector capabilities when Nexus signals that it is stopping.
 * The Guava event bus delivers the NexusStoppingEvent to inspect. inspect asks the capability
 * registry for the capabilities of each type, plain connectors first and secure ones second, and
 * calls stop on each in turn.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;
import com.google.common.eventbus.Subscribe;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.proxy.events.NexusStoppingEvent;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Reacts on {@link NexusStoppingEvent} and stops the addressed {@link ConnectorCapability} and {@link SecureConnectorCapability} instances.
 */
@Named
@Singleton
public class StopConnectorsEventInspector
    extends ComponentSupport
    implements EventSubscriber
{
  private final CapabilityRegistry capabilityRegistry;

  @Inject
  public StopConnectorsEventInspector(final CapabilityRegistry capabilityRegistry) {
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
  }

  /**
   * Stops connectors.
   */
  @Subscribe
  public void inspect(NexusStoppingEvent event)
  {
    log.info("Stopping all connectors");

    for (CapabilityReference ref : capabilityRegistry.get(
        CapabilityReferenceFilterBuilder.capabilities().withType(ConnectorCapabilityDescriptor.TYPE)
    )) {
      final ConnectorCapability capability =
          ref.capabilityAs(ConnectorCapability.class);
      // A failure is logged and ignored, so the remaining connectors, including the secure ones
      // below, are still stopped.
      try {
        capability.stop();
      }
      catch (Exception e) {
         log.warn("Failed to stop connector capability; ignoring", e);
      }
    }

    // Runs after all plain connectors have been handled; the same log-and-continue rule applies
    // here.
    for (CapabilityReference ref : capabilityRegistry.get(
        CapabilityReferenceFilterBuilder.capabilities().withType(SecureConnectorCapabilityDescriptor.TYPE)
    )) {
      final SecureConnectorCapability capability =
          ref.capabilityAs(SecureConnectorCapability.class);
      try {
        capability.stop();
      }
      catch (Exception e) {
        log.warn("Failed to stop secure-connector capability; ignoring", e);
      }
    }
  }
}
