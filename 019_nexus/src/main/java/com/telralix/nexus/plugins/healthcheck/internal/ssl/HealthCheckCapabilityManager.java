/*
 * Lets the SSL plugin switch the health-check trust store on and off through the capability
 * registry. get looks up capabilities by the health-check type and returns the first one found.
 * enable calls get first and then either adds a new capability of that type or updates the
 * existing one. Only the enabled flag changes on update; the id, notes and properties are carried
 * over unchanged.
 */
package com.telralix.nexus.plugins.healthcheck.internal.ssl;

import com.google.common.base.Preconditions;
import com.telralix.nexus.ssl.plugin.spi.CapabilityManager;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;

@Named("healthcheck")
@Singleton
public class HealthCheckCapabilityManager
  implements CapabilityManager
{

  private final CapabilityRegistry capabilityRegistry;

  @Inject
  public HealthCheckCapabilityManager(final CapabilityRegistry capabilityRegistry)
  {
    this.capabilityRegistry = Preconditions.checkNotNull(capabilityRegistry);
  }

  @Override
  public CapabilityReference get(String id)
  {
    // The filter matches on capability type only.
    CapabilityReferenceFilterBuilder.CapabilityReferenceFilter filter =
        CapabilityReferenceFilterBuilder.capabilities().withType(HealthCheckCapabilityDescriptor.TYPE);
    Collection<? extends CapabilityReference> capabilities = capabilityRegistry.get(filter);
    // A null or empty result gives null, which enable treats as "none registered yet"; the
    // descriptor's uniqueness validator means at most one is expected, so taking the first is
    // enough.
    return (capabilities != null && !capabilities.isEmpty()) ? capabilities.iterator().next() : null;
  }

  @Override
  public CapabilityReference enable(String trustStoreId, boolean enabled) throws Exception
  {
    CapabilityReference existing = get(trustStoreId);

    if (existing == null) {
      // A new capability gets no notes and the empty properties of a fresh configuration.
      return capabilityRegistry.add(
          HealthCheckCapabilityDescriptor.TYPE,
          enabled,
          null,
          new HealthCheckCapabilityConfiguration().asMap()
      );
    }
    else {
      // Passing back the existing id, notes and properties leaves everything but the enabled flag
      // as it was.
      return capabilityRegistry.update(
          existing.context().id(),
          enabled,
          existing.context().notes(),
          existing.context().properties()
      );
    }
  }
}
