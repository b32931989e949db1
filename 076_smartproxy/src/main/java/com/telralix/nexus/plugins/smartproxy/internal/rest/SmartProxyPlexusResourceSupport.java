/*
 * Shared base for the smart proxy REST resources. It holds the injected capability registry and
 * marks each resource as modifiable. It also finds the identity capability and converts its
 * certificate into the Certificate DTO. Subclasses reach the registry only through the
 * package-private getter.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.Certificate;
import com.telralix.nexus.plugins.smartproxy.internal.security.IdentityCapability;
import com.telralix.nexus.plugins.smartproxy.internal.security.IdentityCapabilityDescriptor;

import java.io.IOException;
import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.rest.ResourceSupport;
import org.sonatype.plexus.rest.resource.PlexusResource;

public abstract class SmartProxyPlexusResourceSupport
    extends ResourceSupport
    implements PlexusResource
{

  private final CapabilityRegistry capabilityRegistry;

  public SmartProxyPlexusResourceSupport() {
    // Throws unconditionally; subclasses must pass a registry to the other constructor.
    throw new Error();
  }

  public SmartProxyPlexusResourceSupport(final CapabilityRegistry capabilityRegistry) {
    // A null registry fails at once with NullPointerException; setModifiable(true) lets Restlet
    // route write methods such as PUT and DELETE to the resource.
    this.capabilityRegistry = Preconditions.checkNotNull(capabilityRegistry);
    setModifiable(true);
  }

  CapabilityRegistry getCapabilityRegistry() {
    return capabilityRegistry;
  }

  /**
   * Returns the first identity-type capability the registry yields, cast through capabilityAs, or
   * null when there is none.
   */
  IdentityCapability getIdentityCapability() throws InvalidConfigurationException, IOException {
    final CapabilityReferenceFilterBuilder.CapabilityReferenceFilter filter = CapabilityReferenceFilterBuilder
        .capabilities().withType(IdentityCapabilityDescriptor.TYPE);
    final Collection<? extends CapabilityReference> references = capabilityRegistry.get(filter);
    if (references != null && !references.isEmpty()) {
      final CapabilityReference reference = references.iterator().next();
      return reference.capabilityAs(IdentityCapability.class);
    }
    return null;
  }

  /**
   * Any failure while reading the PEM, the fingerprint or the certificate detail is reported as a
   * 500 with the cause; the detail is the certificate's toString text.
   */
  static Certificate asCertificate(final IdentityCapability identityCapability) throws ResourceException {
    try {
      final Certificate certificate = new Certificate();
      certificate.setPem(identityCapability.certificateAsPem());
      certificate.setFingerprint(identityCapability.certificateFingerprint());
      certificate.setDetail(identityCapability.certificate().toString());
      return certificate;
    }
    catch (final Exception e) {
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Could not retrieve identity certificate", e);
    }
  }
}
