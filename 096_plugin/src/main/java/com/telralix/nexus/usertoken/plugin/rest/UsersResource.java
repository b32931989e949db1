/*
 * Lets an administrator clear every user's token at once via DELETE on /usertoken/users. The call
 * is guarded by basic authentication, the nexus:usertoken:users permission and an authentication
 * ticket. The Restlet handler reads the ticket header and forwards to the annotated method.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import javax.inject.Singleton;
import javax.ws.rs.DELETE;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;

import org.jetbrains.annotations.NonNls;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.sonatype.nexus.rest.PathProtectionDescriptorBuilder;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Users resource.
 */
@Singleton
@Path(UsersResource.RESOURCE_URI)
public class UsersResource
    extends UserTokenResourceSupport
    implements PlexusResource
{
  @NonNls
  public static final String RESOURCE_URI = "/usertoken/users";

  public PathProtectionDescriptor getResourceProtection() {
    return new PathProtectionDescriptorBuilder()
        .path(this)
        .authcBasic()
        .perms(new String[] {
            "nexus:usertoken:users"})
        .build();
  }

  @Override
  public void delete(final Context context,
                     final Request request,
                     final Response response)
      throws ResourceException
  {
    String authTicket = getAuthTicket(request);

    delete(authTicket);
  }

  @DELETE
  public void delete(
      @HeaderParam(AUTH_TICKET_HEADER) final String authTicket) 
      throws ResourceException
  {
    validateAuthTicket(authTicket);

    // This runs only after validateAuthTicket returns; a missing ticket gives 400 and a failed
    // redemption gives 403, and in both cases no token is removed.
    getUserTokens().removeAll();
  }

}
