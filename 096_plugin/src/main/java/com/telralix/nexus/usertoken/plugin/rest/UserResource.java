/*
 * Administers a single named user's token at /usertoken/users/{userName}. The name comes from the
 * path: it is read from request attributes on the Restlet path or bound by @PathParam on the
 * JAX-RS path. GET reports whether that user has a token and, if so, when it was created, without
 * checking any ticket. DELETE first redeems the authentication ticket and then removes the user's
 * token. Both verbs need basic authentication and the nexus:usertoken:user permission.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.rest.model.UserTokenStatusXO;
import com.thoughtworks.xstream.XStream;

import javax.inject.Singleton;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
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
 * User resource.
 */
@Singleton
@Path(UserResource.RESOURCE_URI)
public class UserResource
    extends UserTokenResourceSupport
    implements PlexusResource
{
  public static final String USER_NAME = "userName";

  @NonNls
  public static final String RESOURCE_URI = "/usertoken/users/{" + USER_NAME + "}";

  public PathProtectionDescriptor getResourceProtection() {
    return new PathProtectionDescriptorBuilder()
        .path(this)
        .authcBasic()
        .perms(new String[] {
            "nexus:usertoken:user"})
        .build();
  }

  @Override
  public void configureXStream(final XStream xstream) {
    xstream.processAnnotations(new Class[] {UserTokenStatusXO.class});
  }

  private String getUserName(final Request request) {
    return request.getAttributes().get(USER_NAME).toString();
  }

  @Override
  public Object get(final Context context,
                    final Request request,
                    final Response response,
                    final Variant variant)
      throws ResourceException
  {
    String userName = getUserName(request);

    return get(userName);
  }

  @GET
  @Produces({
      MediaType.APPLICATION_XML,
      MediaType.APPLICATION_JSON
  })
  public UserTokenStatusXO get(
      @PathParam(USER_NAME) final String userName)
  {
    UserTokenRecord record = getUserTokens().get(userName);

    // provisioned is false when the service has no record for the name, and created is then left
    // unset; for example, an unknown user yields provisioned=false with no date.
    UserTokenStatusXO status = new UserTokenStatusXO().withProvisioned(record != null);
    if (record != null) {
      status.setCreated(record.getCreated());
    }
    return status;
  }

  @Override
  public void delete(final Context context,
                     final Request request,
                     final Response response)
      throws ResourceException
  {
    String authTicket = getAuthTicket(request);
    String userName = getUserName(request);

    delete(authTicket, userName);
  }

  @DELETE
  public void delete(
      @HeaderParam(AUTH_TICKET_HEADER) final String authTicket,
      @PathParam(USER_NAME) final String userName)
      throws ResourceException
  {
    validateAuthTicket(authTicket);

    // Removal is requested whether or not the user has a token, since no existence check is made
    // here.
    getUserTokens().remove(userName);
  }
}
