/*
 * Shared base for the trusted-key REST resources. It names the request envelope type that request
 * bodies are parsed into and registers the trusted-key DTOs with XStream. It also converts a
 * capability reference into a TrustedKeyResponse, which subclasses use for their replies.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest;

import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.Certificate;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeyRequest;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeyRequestEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeyResponse;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeyResponseEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeysResponseEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.security.TrustCapability;
import com.thoughtworks.xstream.XStream;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.plexus.rest.resource.PlexusResource;

public abstract class TrustedKeyPlexusResourceSupport
    extends SmartProxyPlexusResourceSupport
    implements PlexusResource
{

  protected TrustedKeyPlexusResourceSupport() {
    // Throws unconditionally; subclasses must pass a registry to the other constructor.
    throw new Error();
  }

  protected TrustedKeyPlexusResourceSupport(CapabilityRegistry capabilityRegistry) {
    super(capabilityRegistry);
  }

  @Override
  public Object getPayloadInstance() {
    // Bodies of write requests are parsed into this envelope type, and subclasses cast the payload
    // to it.
    return new TrustedKeyRequestEnvelope();
  }

  @Override
  public void configureXStream(final XStream xstream) {
    // Base registrations run first; the single and list envelopes, their contents and Certificate
    // are then allowed for deserialization and their annotations are processed.
    super.configureXStream(xstream);
    final Class[] types = {
        TrustedKeyRequestEnvelope.class,
        TrustedKeyResponseEnvelope.class,
        TrustedKeysResponseEnvelope.class,
        TrustedKeyRequest.class,
        TrustedKeyResponse.class,
        Certificate.class
    };
    xstream.allowTypes(types);
    xstream.processAnnotations(types);
  }


  /**
   * The id and the notes, reported as the description, come from the capability context;
   * capabilityAs runs outside the try, so its failures are not rewrapped.
   */
  TrustedKeyResponse asTrustKeyResponse(final CapabilityReference reference) throws ResourceException {
    final TrustedKeyResponse response = new TrustedKeyResponse();
    response.setId(reference.context().id().toString());
    response.setDescription(reference.context().notes());

    final TrustCapability capability = reference.capabilityAs(TrustCapability.class);
    final Certificate certificate = new Certificate();
    // Any failure while reading the PEM, the fingerprint or the certificate detail becomes a 500
    // with the cause; the detail is the certificate's toString text.
    try {
      certificate.setPem(capability.certificateAsPem());
      certificate.setFingerprint(capability.certificateFingerprint());
      certificate.setDetail(capability.certificate().toString());
    }
    catch (Exception e) {
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Could not retrieve trust certificate", e);
    }
    response.setCertificate(certificate);
    return response;
  }
}
