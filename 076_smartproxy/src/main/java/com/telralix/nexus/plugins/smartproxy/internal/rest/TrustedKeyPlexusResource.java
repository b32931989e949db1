/*
 * Exposes a single trusted key, which is a trust capability in the capability registry, at a path
 * whose trustedKeyId segment is the capability id. GET returns the key as a response DTO. PUT
 * replaces its certificate and description while keeping its enabled state. DELETE removes it.
 * Each Restlet method reads the id from the request attributes and calls the matching JAX-RS
 * method, so both routes share the same checks and errors.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest;

import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeyRequest;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeyRequestEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeyResponseEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.security.TrustCapabilityConfiguration;
import com.telralix.nexus.plugins.smartproxy.internal.security.TrustCapabilityDescriptor;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.jetbrains.annotations.NonNls;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.rest.PathProtectionDescriptorBuilder;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Named
@Singleton
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
@Path(TrustedKeyPlexusResource.RESOURCE_URI)
public class TrustedKeyPlexusResource
    extends TrustedKeyPlexusResourceSupport
    implements PlexusResource
{

  @NonNls
  public static final String TRUSTED_KEY_ID_KEY = "trustedKeyId";

  @NonNls
  public static final String RESOURCE_URI = "/smartproxy/trusted-keys/{trustedKeyId}";

  public TrustedKeyPlexusResource() {
    // Throws unconditionally, so instances can only come from the injected constructor.
    throw new Error();
  }

  @Inject
  public TrustedKeyPlexusResource(final CapabilityRegistry capabilityRegistry) {
    super(capabilityRegistry);
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Protection uses a wildcard path because the resource URI holds a template variable; every
    // key id needs basic authentication and the trusted-keys permission.
    return new PathProtectionDescriptorBuilder()
        .path("/smartproxy/trusted-keys/*")
        .authcBasic()
        .perms("nexus:smartproxy:trusted-keys")
        .build();
  }

  @Override
  public Object get(Context context, Request request, Response response, Variant variant)
      throws ResourceException
  {
    // The id comes from the matched template variable; for example, a request to
    // /smartproxy/trusted-keys/abc yields abc.
    final String trustedKeyId = request.getAttributes().get(TRUSTED_KEY_ID_KEY).toString();
    return this.get(trustedKeyId);
  }

  @GET
  public TrustedKeyResponseEnvelope get(final @PathParam(TRUSTED_KEY_ID_KEY) String trustedKeyId) throws ResourceException {
    final TrustedKeyResponseEnvelope envelope = new TrustedKeyResponseEnvelope();
    final CapabilityIdentity id = CapabilityIdentity.capabilityIdentity(trustedKeyId);
    // The lookup is by id alone, without a type check; a null reference becomes a 404 that names
    // the id.
    final CapabilityReference reference = getCapabilityRegistry().get(id);

    if (reference != null) {
      envelope.setData(asTrustKeyResponse(reference));
    }
    else {
      throw new ResourceException(
          Status.CLIENT_ERROR_NOT_FOUND,
          String.format("Cannot find a trusted key with specified id of %s", trustedKeyId)
      );
    }
    return envelope;
  }

  @Override
  public Object put(Context context, Request request, Response response, Object payload)
      throws ResourceException
  {
    final String trustedKeyId = request.getAttributes().get(TRUSTED_KEY_ID_KEY).toString();
    // The cast relies on the payload having been built from the envelope type given by
    // getPayloadInstance in the base class.
    return this.update(trustedKeyId, (TrustedKeyRequestEnvelope) payload);
  }

  @PUT
  public TrustedKeyResponseEnvelope update(
      final @PathParam(TRUSTED_KEY_ID_KEY) String trustedKeyId,
      final TrustedKeyRequestEnvelope envelope)
      throws ResourceException
  {
    final TrustedKeyRequest data = envelope.getData();
    final TrustedKeyResponseEnvelope response = new TrustedKeyResponseEnvelope();
    try {
      final CapabilityIdentity id = CapabilityIdentity.capabilityIdentity(trustedKeyId);
      // The reference returned here is the one fetched before the update, and it is turned into
      // the response DTO.
      final CapabilityReference reference = updateTrustCapability(id, data);
      response.setData(asTrustKeyResponse(reference));
    }
    catch (InvalidConfigurationException e) {
      handleConfigurationException(e);
    }
    catch (IOException e) {
      throw new ResourceException(
          Status.SERVER_ERROR_INTERNAL,
          "Could not manage capabilities configuration persistence store",
          e
      );
    }
    return response;
  }

  @Override
  public void delete(final Context context, final Request request, final Response response)
      throws ResourceException
  {
    final String trustedKeyId = request.getAttributes().get(TRUSTED_KEY_ID_KEY).toString();
    this.delete(trustedKeyId);
    // Removal finished without an exception, so the reply is 204 with no body.
    response.setStatus(Status.SUCCESS_NO_CONTENT);
  }

  @DELETE
  public void delete(final @PathParam(TRUSTED_KEY_ID_KEY) String trustedKeyId) throws ResourceException {
    // Only a trust capability may be removed here; an id of another capability type gives 404.
    final CapabilityReference reference =
        getCapabilityRegistry().get(CapabilityIdentity.capabilityIdentity(trustedKeyId));
    // A null reference does not stop here; removal is then attempted with the given id.
    if (reference != null && !reference.context().type().equals(TrustCapabilityDescriptor.TYPE)) {
      throw new ResourceException(
          Status.CLIENT_ERROR_NOT_FOUND,
          String.format("Cannot find a trusted key with specified id of %s", trustedKeyId)
      );
    }
    try {
      final CapabilityIdentity id = CapabilityIdentity.capabilityIdentity(trustedKeyId);
      // Any exception from removal, not only an IOException, is reported as a 500.
      getCapabilityRegistry().remove(id);
    }
    catch (Exception e) {
      throw new ResourceException(
          Status.SERVER_ERROR_INTERNAL,
          "Could not manage capabilities configuration persistence store",
          e
      );
    }
  }

  // Replaces the certificate and description of an existing trust capability while keeping its
  // current enabled flag. Throws 404 when the id isn't a registered trust capability.
  private CapabilityReference updateTrustCapability(
      final CapabilityIdentity id,
      final TrustedKeyRequest data)
      throws IOException, InvalidConfigurationException, ResourceException
  {
    // The type check compares the context's type with the trust descriptor's type, so other
    // capability types such as the connector or identity capabilities cannot be rewritten through
    // this path.
    final CapabilityReference reference = getCapabilityRegistry().get(id);
    if (reference == null || !reference.context().type().equals(TrustCapabilityDescriptor.TYPE)) {
      throw new ResourceException(
          Status.CLIENT_ERROR_NOT_FOUND,
          String.format("Cannot find a trusted key with specified if of %s", id)
      );
    }
    // The properties are built from the request's certificate through the trust configuration,
    // while the description goes in as the notes argument of the registry update.
    final Map<String, String> properties = new TrustCapabilityConfiguration()
        .withCertificate(data.getCertificate())
        .asMap();
    getCapabilityRegistry().update(
        reference.context().id(),
        reference.context().isEnabled(),
        data.getDescription(),
        properties
    );
    return reference;
  }
}
