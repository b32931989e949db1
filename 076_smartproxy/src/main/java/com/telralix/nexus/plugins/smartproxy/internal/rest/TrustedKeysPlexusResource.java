/*
 * Exposes Smart Proxy trust capabilities over REST as trusted keys, with every call going through
 * the capability registry kept by the support superclass. GET lists the active capabilities of the
 * trust type. POST registers a new trust capability from a certificate in the request. PUT looks
 * up an existing trust capability by the certificate fingerprint given as the request id and
 * returns it. Each Restlet-style get/post/put method delegates to the matching JAX-RS-annotated
 * method, so both entry points share one code path.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest;

import com.google.common.base.Predicate;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeyRequest;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeyRequestEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeyResponseEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.TrustedKeysResponseEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.security.TrustCapability;
import com.telralix.nexus.plugins.smartproxy.internal.security.TrustCapabilityConfiguration;
import com.telralix.nexus.plugins.smartproxy.internal.security.TrustCapabilityDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.jetbrains.annotations.NonNls;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.rest.PathProtectionDescriptorBuilder;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

/**
 * Smart Proxy trusted keys REST service.
 */
@Named
@Singleton
@Path(TrustedKeysPlexusResource.RESOURCE_URI)
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class TrustedKeysPlexusResource
    extends TrustedKeyPlexusResourceSupport
    implements PlexusResource
{
  // Serves as the JAX-RS path of this resource.
  @NonNls
  public static final String RESOURCE_URI = "/smartproxy/trusted-keys";

  // Throws on every call, so only the injecting constructor below yields an instance.
  public TrustedKeysPlexusResource() {
    throw new Error();
  }

  @Inject
  public TrustedKeysPlexusResource(final CapabilityRegistry capabilityRegistry) {
    super(capabilityRegistry);
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Callers need HTTP basic authentication plus the "nexus:smartproxy:trusted-keys" permission
    // for this resource's path.
    return new PathProtectionDescriptorBuilder()
        .path(this)
        .authcBasic()
        .perms("nexus:smartproxy:trusted-keys")
        .build();
  }

  @Override
  public Object get(final Context context, final Request request, final Response response, final Variant variant) throws ResourceException {
    // Ignores the Restlet arguments and delegates to the JAX-RS listing method.
    return get();
  }

  /**
   * List trusted keys.
   */
  @GET
  public TrustedKeysResponseEnvelope get() throws ResourceException {
    TrustedKeysResponseEnvelope envelope = new TrustedKeysResponseEnvelope();
    try {
      // Filters the registry down to the trust capability type, so no other capability type
      // reaches the loop.
      Collection<? extends CapabilityReference> trustCapabilities = getTrustCapabilities();
      if (trustCapabilities != null) {
        for (CapabilityReference trustCapability : trustCapabilities) {
          // Inactive trust capabilities are skipped, so a registered but disabled key never
          // appears in the list.
          if (trustCapability.context().isActive()) {
            // only report information about active capabilities
            envelope.addData(asTrustKeyResponse(trustCapability));
          }
        }
      }
    }
    catch (InvalidConfigurationException e) {
      // The handling of configuration errors is left to the superclass. If that call returns
      // normally, the envelope built so far is still returned.
      handleConfigurationException(e);
    }
    catch (IOException e) {
      // Registry persistence failures surface to the client as HTTP 500.
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Could not access capabilities configuration persistence store", e);
    }
    return envelope;
  }

  @Override
  public Object post(final Context restletContext, final Request restletRequest, final Response restletResponse, final Object payload) 
      throws ResourceException 
  {
    // The payload must already be a TrustedKeyRequestEnvelope. Any other type fails the cast
    // before the registry is touched.
    return create((TrustedKeyRequestEnvelope) payload);
  }

  /**
   * Add trusted key, creating a corresponding TrustCapability.
   */
  @POST
  public TrustedKeyResponseEnvelope create(final TrustedKeyRequestEnvelope envelope) 
      throws ResourceException 
  {
    TrustedKeyRequest request = envelope.getData();
    TrustedKeyResponseEnvelope response = new TrustedKeyResponseEnvelope();
    try {
      // Creates and enables the capability first, then builds the response from the returned
      // reference, so the response reflects the registered capability.
      CapabilityReference capabilityReference = addTrustCapability(request);
      response.setData(asTrustKeyResponse(capabilityReference));
    }
    catch (InvalidConfigurationException e) {
      handleConfigurationException(e);
    }
    catch (IOException e) {
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Could not access capabilities configuration persistence store", e);
    }
    return response;
  }

  @Override
  public Object put(final Context restletContext, final Request restletRequest, final Response restletResponse, final Object payload)
      throws ResourceException
  {
    return put((TrustedKeyRequestEnvelope) payload);
  }

  /**
   * Update trusted key.
   */
  @PUT
  public TrustedKeyResponseEnvelope put(final TrustedKeyRequestEnvelope envelope)
      throws ResourceException
  {
    final TrustedKeyRequest request = envelope.getData();
    TrustedKeyResponseEnvelope response = new TrustedKeyResponseEnvelope();
    // The request id carries the certificate fingerprint that identifies the key.
    final String fingerprint = request.getId();
    try {
      CapabilityReference existingRef = getCapabilityRegistry().get(new Predicate<CapabilityReference>() {
            @Override
            public boolean apply(@Nullable final CapabilityReference ref) {
              // Matches only trust-type capabilities whose current fingerprint equals the
              // requested one. If several match, only the first one the iterator returns is used.
              return ref != null && ref.context().type().equals(TrustCapabilityDescriptor.TYPE) &&
                      ref.capabilityAs(TrustCapability.class).certificateFingerprint().equals(fingerprint);
            }
          }).iterator().next(); // throws NoSuchElementException

      // an existing but inactive trust capability is reported as a validation error
      if (!existingRef.context().isActive()) {
        // A match that exists but is inactive is reported as a 400 validation error on the "*"
        // field, with HTML text that links to the capabilities UI.
        final ValidationResponse errorResponse = new ValidationResponse();
        errorResponse.addValidationError(new ValidationMessage("*",
            "Certificate exists, but the trust capability is not active.<br/>Please manage subscription from <a id='sp_goto_capabilities' href='#capabilities'>capabilities UI</a>."));
        throw new PlexusResourceException(Status.CLIENT_ERROR_BAD_REQUEST, errorResponse);
      }

      // An active match is returned as the response data.
      response.setData(asTrustKeyResponse(existingRef));
      return response;
    }
    catch (NoSuchElementException e) {
      // An empty match set makes next() throw, and that case becomes a 404 that names the
      // fingerprint.
      throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, String.format(
          "Cannot find a trusted key with specified fingerprint (%s)", fingerprint));
    }
  }

  private CapabilityReference addTrustCapability(final TrustedKeyRequest trustedKeyRequest)
      throws InvalidConfigurationException, IOException
  {
    // Going through withCertificate rejects an empty certificate before anything is registered.
    // The resulting map holds only the certificate property.
    Map<String, String> properties = new TrustCapabilityConfiguration()
        .withCertificate(trustedKeyRequest.getCertificate())
        .asMap();
    // Registers the capability with the enabled flag true and the request description as its
    // notes. Validators run from this step, such as the PEM check in the trust descriptor.
    return getCapabilityRegistry().add(TrustCapabilityDescriptor.TYPE, true, trustedKeyRequest.getDescription(), properties);
  }

  private Collection<? extends CapabilityReference> getTrustCapabilities()
      throws InvalidConfigurationException, IOException
  {
    CapabilityReferenceFilterBuilder.CapabilityReferenceFilter filter =
        CapabilityReferenceFilterBuilder.capabilities().withType(TrustCapabilityDescriptor.TYPE);
    return getCapabilityRegistry().get(filter);
  }
}
