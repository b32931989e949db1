/*
 * Finds, creates or updates the single CLM SSL capability in the registry, implementing the SSL
 * plugin's CapabilityManager service. enable calls get first and then either adds a new capability
 * or updates the one found.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.base.Preconditions;
import com.telralix.nexus.ssl.plugin.spi.CapabilityManager;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;

/**
 * SSL capability manager instance for CLM.
 *
 */
@Named("clm")
@Singleton
public class ClmSSLCapabilityManager
    implements CapabilityManager
{
  private final CapabilityRegistry capabilityRegistry;

  @Inject
  public ClmSSLCapabilityManager(final CapabilityRegistry capabilityRegistry) {
    this.capabilityRegistry = Preconditions.checkNotNull(capabilityRegistry);
  }

  @Override
  public CapabilityReference get(final String id) {
    // The id argument is not used; the lookup is by capability type only.
    final CapabilityReferenceFilterBuilder.CapabilityReferenceFilter filter = CapabilityReferenceFilterBuilder
        .capabilities().withType(ClmSSLCapabilityDescriptor.TYPE);
    final Collection<? extends CapabilityReference> capabilities = capabilityRegistry.get(filter);
    // Returns the first capability of the type, or null when the registry returns null or an empty
    // collection.
    return capabilities != null && !capabilities.isEmpty() ? capabilities.iterator().next() : null;
  }

  @Override
  public CapabilityReference enable(final String id, final boolean enabled) throws Exception {
    CapabilityReference reference = get(id);
    if (reference == null) {
      // No capability exists yet: adds one with the requested enabled state, no notes and an empty
      // property map.
      return capabilityRegistry.add(
          ClmSSLCapabilityDescriptor.TYPE,
          enabled,
          null,
          new ClmSSLCapabilityConfiguration().asMap());
    } else {
      // A capability exists: keeps its id, notes and properties and changes only the enabled flag.
      return capabilityRegistry.update(
          reference.context().id(), enabled, reference.context().notes(), reference.context().properties());
    }
  }
}
