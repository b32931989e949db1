/*
 * Reads and updates the global user-token settings at /usertoken/settings. GET reports three flags
 * from the token service: whether the feature is enabled, whether content protection is on, and
 * whether the realm is configured. PUT writes only the first two and then answers with a fresh
 * GET, so the reply shows the stored state rather than echoing the request. The Restlet overrides
 * delegate to the annotated methods, and no authentication ticket is involved. Basic
 * authentication plus the nexus:usertoken:settings permission guard both verbs.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.usertoken.plugin.rest.model.SettingsXO;
import com.thoughtworks.xstream.XStream;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NonNls;
import org.restlet.Context;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.rest.PathProtectionDescriptorBuilder;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Settings resource.
 */
@Singleton
@Path(SettingsResource.RESOURCE_URI)
public class SettingsResource
    extends UserTokenResourceSupport
    implements PlexusResource
{
  @NonNls
  public static final String RESOURCE_URI = "/usertoken/settings";

  public PathProtectionDescriptor getResourceProtection() {
    return new PathProtectionDescriptorBuilder()
        .path(this)
        .authcBasic()
        .perms(new String[] {
            "nexus:usertoken:settings"})
        .build();
  }

  @Override
  public void configureXStream(final XStream xstream) {
    xstream.processAnnotations(new Class[] {SettingsXO.class});
  }

  @Override
  public Object getPayloadInstance(final Method method) {
    // Restlet deserializes the request body into the object returned here, so only PUT gets a
    // SettingsXO; GET and other verbs get null and carry no payload.
    if (Method.PUT.equals(method)) {
      return new SettingsXO();
    }
    return null;
  }

  @Override
  public Object get(final Context context,
                    final Request request,
                    final Response response,
                    final Variant variant)
      throws ResourceException
  {
    return get();
  }
  

  @GET
  @Produces({
      MediaType.APPLICATION_XML,
      MediaType.APPLICATION_JSON
  })
  public SettingsXO get()
  {
    return new SettingsXO()
        .withEnabled(getUserTokens().isEnabled())
        .withProtectContent(getUserTokens().isProtectContent())
        .withRealmConfigured(getUserTokens().isRealmConfigured());
  }

  @Override
  public Object put(final Context context,
                    final Request request,
                    final Response response,
                    final Object payload)
      throws ResourceException
  {
    //noinspection ConstantConditions
    SettingsXO settings = (SettingsXO) payload;
    // A null payload fails here with IllegalArgumentException before any setting changes.
    Preconditions.checkArgument(settings != null, "Request payload");

    return put(settings);
  }

  @PUT
  @Consumes({
      MediaType.APPLICATION_XML,
      MediaType.APPLICATION_JSON
  })
  @Produces({
      MediaType.APPLICATION_XML,
      MediaType.APPLICATION_JSON
  })
  public SettingsXO put(final SettingsXO settings)
  {
    // The realmConfigured value in the request is not written back; it is only read in get().
    getUserTokens().setEnabled(settings.isEnabled());
    getUserTokens().setProtectContent(settings.isProtectContent());

    return get();
  }
  
}
