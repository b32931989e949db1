/*
 * Exposes the calling user's own token over REST at /usertoken/current: GET returns its name code,
 * pass code and creation time, and DELETE removes it. A call arrives either through the Restlet
 * handler overrides, which pull the ticket header from the request and forward to the annotated
 * JAX-RS methods, or directly through those methods. Both paths first redeem the ticket via
 * validateAuthTicket, which rejects a missing ticket with 400 and a failed redemption with 403.
 * Access also needs basic authentication and the nexus:usertoken:current permission.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.rest.model.UserTokenXO;
import com.thoughtworks.xstream.XStream;

import javax.inject.Singleton;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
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
 * Current resource.
 */
@Singleton
@Path(CurrentResource.RESOURCE_URI)
public class CurrentResource
    extends UserTokenResourceSupport
    implements PlexusResource
{
  @NonNls
  public static final String RESOURCE_URI = "/usertoken/current";

  public PathProtectionDescriptor getResourceProtection() {
    return new PathProtectionDescriptorBuilder()
        .path(this)
        .authcBasic()
        .perms(new String[] {
            "nexus:usertoken:current"})
        .build();
  }

  @Override
  public void configureXStream(final XStream xstream) {
    xstream.processAnnotations(new Class[] {UserTokenXO.class});
  }

  @Override
  public Object get(final Context context,
                    final Request request,
                    final Response response,
                    final Variant variant)
      throws ResourceException
  {
    // getAuthTicket yields null when the request carries no header series, and validateAuthTicket
    // turns that null into a 400.
    String authTicket = getAuthTicket(request);

    return get(authTicket);
  }

  @GET
  @Produces({
      MediaType.APPLICATION_XML,
      MediaType.APPLICATION_JSON
  })
  public UserTokenXO get(
      @HeaderParam(AUTH_TICKET_HEADER) final String authTicket) 
      throws ResourceException
  {
    validateAuthTicket(authTicket);

    // The ticket check comes first, so an unredeemed ticket throws before any token lookup and no
    // pass code is returned.
    UserTokenRecord record = getUserTokens().current(true);

    // The pass code is turned into a String here so it can be written into the XML or JSON body.
    return new UserTokenXO().withNameCode(record.getUserToken().getNameCode())
        .withPassCode(new String(record.getUserToken().getPassCode())).withCreated(record.getCreated());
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

    // Unlike get, this passes false and then tolerates a null record, so deleting when no token
    // exists succeeds quietly; removal is keyed by the record's user name.
    UserTokenRecord record = getUserTokens().current(false);
    if (record != null) {
      getUserTokens().remove(record.getUserName());
    }
  }
}
