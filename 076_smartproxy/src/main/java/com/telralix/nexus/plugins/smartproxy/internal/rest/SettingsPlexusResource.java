/*
 * Serves the smart proxy connector settings over REST at a single path, reading and writing a
 * secure connector capability and an identity capability held in the capability registry. A GET
 * builds a response envelope from the identity certificate, the connector's stored configuration
 * and its live state. A PUT turns the request into connector properties, adds or updates the
 * connector capability, then runs the GET path so the reply shows the registry after the write.
 * The Restlet entry points and the JAX-RS annotated methods share the same logic.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.SecureConnectorCapability;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.SecureConnectorCapabilityConfiguration;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.SecureConnectorCapabilityDescriptor;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.Certificate;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.SettingsRequest;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.SettingsRequestEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.SettingsResponse;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.SettingsResponseEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.security.IdentityCapability;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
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
import org.sonatype.nexus.plugins.capabilities.CapabilityContext;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.rest.PathProtectionDescriptorBuilder;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Named
@Singleton
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
@Path(SettingsPlexusResource.RESOURCE_URI)
public class SettingsPlexusResource
    extends SmartProxyPlexusResourceSupport
    implements PlexusResource
{

  @NonNls
  public static final String RESOURCE_URI = "/smartproxy/settings";

  public SettingsPlexusResource() {
    // Throws unconditionally, so instances can only come from the injected constructor below.
    throw new Error();
  }

  @Inject
  public SettingsPlexusResource(final CapabilityRegistry capabilityRegistry) {
    super(capabilityRegistry);
  }

  @Override
  public Object getPayloadInstance() {
    return new SettingsRequestEnvelope();
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Requests to this resource need HTTP basic authentication plus the nexus:smartproxy:settings
    // permission.
    return new PathProtectionDescriptorBuilder()
        .path(this)
        .authcBasic()
        .perms("nexus:smartproxy:settings")
        .build();
  }

  @Override
  public void configureXStream(final XStream xstream) {
    super.configureXStream(xstream);
    // Base registrations run first; the settings DTO classes are then allowed for XStream
    // deserialization and their annotations are read, so XML and JSON bodies of these types can be
    // converted.
    final Class[] types = {
        SettingsRequestEnvelope.class,
        SettingsResponseEnvelope.class,
        SettingsRequest.class,
        SettingsResponse.class,
        Certificate.class
    };
    xstream.allowTypes(types);
    xstream.processAnnotations(types);
  }

  @Override
  public Object get(Context context, Request request, Response response, Variant variant)
      throws ResourceException
  {
    // The Restlet entry point ignores its arguments and delegates to the JAX-RS method, so both
    // routes return the same envelope.
    return get();
  }

  @GET
  public SettingsResponseEnvelope get() throws ResourceException {
    final SettingsResponseEnvelope envelope = new SettingsResponseEnvelope();

    final SettingsResponse settings = new SettingsResponse();
    // The settings object is attached to the envelope up front and filled in place by the steps
    // below.
    envelope.setData(settings);

    try {
      final IdentityCapability identityCapability = getIdentityCapability();
      // Without an identity capability the response carries no identity certificate; asCertificate
      // turns certificate read failures into a 500.
      if (identityCapability != null) {
        settings.setIdentity(asCertificate(identityCapability));
      }

      // When the registry holds more than one connector capability, the first one it yields is
      // used.
      final CapabilityReference reference = getConnectorCapability();
      if (reference != null) {
        final SecureConnectorCapability capability = reference.capabilityAs(SecureConnectorCapability.class);

        final CapabilityContext context = reference.context();
        // Enabled, host and port come from the stored context and configuration, so they are
        // filled even when the connector is not running.
        settings.setEnabled(context.isEnabled());
        settings.setHost(capability.getConfig().getAddress());
        settings.setPort(capability.getConfig().getPort());

        // The advertise URI is optional in the configuration; when it is absent the response field
        // is left unset.
        if (capability.getConfig().getAdvertiseUri() != null) {
          settings.setAdvertiseUri(capability.getConfig().getAdvertiseUri().toASCIIString());
        }

        // An active connector is expected to have both a listen and an advertise URI; checkState
        // throws IllegalStateException if either is null.
        if (context.isActive()) {
          final URI listenUri = capability.getListenUri();
          Preconditions.checkState(listenUri != null);

          final URI advertiseUri = capability.getAdvertiseUri();
          Preconditions.checkState(advertiseUri != null);

          // The status is HTML text: a listen URI and an advertise URI end up on two lines with a
          // blank line between them, through the br tags.
          final StringBuilder buff = new StringBuilder();
          buff.append("Listening for connections: ").append(listenUri);
          buff.append("<br/><br/>Advertising to clients: ").append(advertiseUri);
          settings.setStatus(buff.toString());
        }
        else {
          // For an inactive connector, the capability context's state description says why it is
          // not running.
          settings.setStatus("Connector not active due to: " + context.stateDescription());
        }
      }
      else {
        // default values for new config
        settings.setHost("0.0.0.0");
        settings.setPort(0);
      }
    }
    catch (InvalidConfigurationException e) {
      // Configuration validation problems go to the handler inherited from the REST support base.
      handleConfigurationException(e);
    }
    catch (IOException e) {
      // Registry persistence failures become a 500 that keeps the cause.
      throw new ResourceException(
          Status.SERVER_ERROR_INTERNAL,
          "Could not access capabilities configuration persistence store",
          e
      );
    }

    return envelope;
  }

  @Override
  public Object put(Context restletContext, Request restletRequest, Response restletResponse, Object payload)
      throws ResourceException
  {
    // The cast relies on the payload being built from the type returned by getPayloadInstance.
    return update((SettingsRequestEnvelope) payload);
  }

  @PUT
  public SettingsResponseEnvelope update(final SettingsRequestEnvelope envelope) throws ResourceException {
    final SettingsRequest data = envelope.getData();

    try {
      updateConnectorCapability(data);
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

    // Reading back through get returns what the registry now holds, including the fresh status,
    // instead of echoing the request.
    return get();
  }

  private void updateConnectorCapability(final SettingsRequest data)
      throws InvalidConfigurationException, IOException
  {
    // Port and address are always copied from the request; an advertise URI is added only when one
    // was sent, so an omitted one stays out of the properties.
    final SecureConnectorCapabilityConfiguration config = new SecureConnectorCapabilityConfiguration()
        .withPort(data.getPort())
        .withAddress(data.getHost());

    if (data.getAdvertiseUri() != null) {
      config.withAdvertiseUri(data.getAdvertiseUri());
    }

    final Map<String, String> properties = config.asMap();

    // The lookup runs right before the write; the request's enabled flag is applied both when
    // adding and when updating, and the notes are passed as null.
    final CapabilityReference reference = getConnectorCapability();
    if (reference == null) {
      // secure connector capability does not exists, create a new one
      getCapabilityRegistry().add(SecureConnectorCapabilityDescriptor.TYPE, data.isEnabled(), null, properties);
    }
    else {
      // secure connector capability does exists, just update
      getCapabilityRegistry().update(reference.context().id(), data.isEnabled(), null, properties);
    }
  }

  private CapabilityReference getConnectorCapability() throws InvalidConfigurationException, IOException {
    // Matches by connector type alone and returns the first hit, or null when the registry yields
    // null or an empty collection.
    final CapabilityReferenceFilterBuilder.CapabilityReferenceFilter filter = CapabilityReferenceFilterBuilder
        .capabilities().withType(SecureConnectorCapabilityDescriptor.TYPE);
    final Collection<? extends CapabilityReference> references = getCapabilityRegistry().get(filter);
    if (references != null && !references.isEmpty()) {
      return references.iterator().next();
    }
    return null;
  }
}
