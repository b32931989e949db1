/*
 * Reports at /usertoken/status whether the user-token feature is enabled, as a single flag read
 * from the token service on each GET. The Restlet handler simply forwards to the annotated method.
 * Unlike the other token resources here, access needs only basic authentication, names no
 * permission, and checks no ticket.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.telralix.nexus.usertoken.plugin.rest.model.StatusXO;
import com.thoughtworks.xstream.XStream;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NonNls;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.rest.PathProtectionDescriptorBuilder;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Status resource.
 */
@Singleton
@Path(StatusResource.RESOURCE_URI)
public class StatusResource
    extends UserTokenResourceSupport
    implements PlexusResource
{
  @NonNls
  public static final String RESOURCE_URI = "/usertoken/status";

  /**
   * No perms() call is made, so any user who passes basic authentication may read the status.
   */
  public PathProtectionDescriptor getResourceProtection() {
    return new PathProtectionDescriptorBuilder()
        .path(this)
        .authcBasic()
        .build();
  }

  @Override
  public void configureXStream(final XStream xstream) {
    xstream.processAnnotations(new Class[] {StatusXO.class});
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
  public StatusXO get() {
    return new StatusXO()
        .withEnabled(getUserTokens().isEnabled());
  }
}
