/*
 * Migrates health check settings into the healthcheck capability. ingest fetches the
 * configuration, updates or adds the capability when a configuration is present, and removes it
 * when absent. When health check is both enabled and configured for all repositories, it also
 * calls configure on the task manager.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Implementation to import HealthCheck configuration.
 */
@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(HealthCheckIngester.NAME)
@Singleton
public class HealthCheckIngester
    extends ConfigurationIngesterSupport
{
  /**
   * Endpoint name used by get, and the qualifier of this ingester.
   */
  static public final String NAME = "capability.healthcheck";

  /**
   * Configuration holder.
   */
  @VisibleForTesting
  public static record HealthCheckXO(
      boolean enabled,
      boolean configuredForAll,
      boolean useTrustStore)
  {
  }

  /**
   * REST Endpoint interface for retrieving the config.
   */
  @VisibleForTesting
  public static interface HealthCheckEndpoint
      extends Endpoint<HealthCheckXO>
  {
  }

  /**
   * Capability type used both for lookup and for creation.
   */
  public static final CapabilityType HEALTH_CHECK_TYPE = CapabilityType.capabilityType("healthcheck");

  private final CapabilityRegistry capabilityRegistry;

  private final HealthCheckTaskManager taskManager;

  @Inject
  public HealthCheckIngester(final CapabilityRegistry capabilityRegistry,
                             final HealthCheckTaskManager taskManager) {
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
    this.taskManager = checkNotNull(taskManager);
  }

  @Override
  public void ingest() {
    // Null means the source has no health check configuration.
    HealthCheckXO healthCheckXO = get(HealthCheckEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));

    CapabilityReference capabilityRef = findCapability(HEALTH_CHECK_TYPE);

    if (healthCheckXO != null) {
      Map<String, String> properties = new HashMap<>();
      // Only configuredForAll and useTrustStore become properties, as strings; enabled is passed
      // separately to add or update.
      properties.put("configuredForAll", String.valueOf(healthCheckXO.configuredForAll()));
      properties.put("useTrustStore", String.valueOf(healthCheckXO.useTrustStore()));

      if (capabilityRef != null) {
        capabilityRegistry.update(capabilityRef.context().id(), healthCheckXO.enabled(), null, properties);
      }
      else {
        capabilityRegistry.add(HEALTH_CHECK_TYPE, healthCheckXO.enabled(), null, properties);
      }

      // enable inspection in all repos
      if (healthCheckXO.enabled() && healthCheckXO.configuredForAll()) {
        // Both flags must be true; otherwise the task manager is not touched, whatever it was set
        // to before.
        taskManager.configure(true, true);
      }
    }
    else if (capabilityRef != null) {
      // Removes an existing capability when the source has none.
      capabilityRegistry.remove(capabilityRef.context().id());
    }
  }

  /**
   * Unlike the CLM lookup, this filter does not call includeNotExposed; it returns the first
   * match, or null when none exists.
   */
  private CapabilityReference findCapability(final CapabilityType type) {
    return capabilityRegistry.get(new CapabilityReferenceFilterBuilder.CapabilityReferenceFilter().withType(type))
        .stream()
        .findFirst()
        .orElse(null);
  }
}
