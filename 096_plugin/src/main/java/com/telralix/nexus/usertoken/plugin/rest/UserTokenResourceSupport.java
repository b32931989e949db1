package com.telralix.nexus.usertoken.plugin.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.usertoken.plugin.UserTokenService;

import javax.inject.Inject;

import org.jetbrains.annotations.NonNls;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Request;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;
import org.sonatype.nexus.rest.ResourceSupport;

/**
 * REST resource support.
 */
public abstract class UserTokenResourceSupport
    extends ResourceSupport
{
  /**
   * Name of the HTTP header used to communicate the authentication ticket
   * identifier between the client and server.
   */
  @NonNls
  public static final String AUTH_TICKET_HEADER = "X-NX-UserToken-AuthTicket";

  /**
   * Restlet request attribute that holds the raw HTTP headers.
   */
  @NonNls
  private static final String RESTLET_HEADERS_KEY = "org.restlet.http.headers";
  
  private UserTokenService userTokens;

  @Inject
  public void setUserTokens(final UserTokenService userTokens) {
    // Set once by injection; getUserTokens throws IllegalStateException if this never ran.
    this.userTokens = Preconditions.checkNotNull(userTokens);
  }

  protected UserTokenService getUserTokens() {
    Preconditions.checkState(userTokens != null);
    return userTokens;
  }

  /**
   * Returns headers series; optionally creating it if it doesn't yet exist.
   */
  @SuppressWarnings({"unchecked"})
  protected Series<Parameter> getHeaders(final Request request, final boolean create) {
    Series<Parameter> headers = (Series<Parameter>) request.getAttributes().get(RESTLET_HEADERS_KEY);
    // Only created on request, so a read-only caller gets null and the request attributes stay
    // unchanged.
    if (headers == null && create) {
      headers = new Form();
      request.getAttributes().put(RESTLET_HEADERS_KEY, headers);
    }
    return headers;
  }

  /**
   * Returns authentication ticket identifier from request if present, else null.
   */
  protected String getAuthTicket(final Request request) {
    Series<Parameter> headers = getHeaders(request, false);
    if (headers != null) {
      // Null if the ticket header is not present.
      return headers.getValues(AUTH_TICKET_HEADER);
    }
    return null;
  }

  /**
   * Validate given authentication ticket identifier.
   */
  protected void validateAuthTicket(final String authTicket) throws ResourceException {
    log.debug("Validating authentication ticket");

    // A missing ticket gives 400; a ticket the service refuses gives 403.
    if (authTicket == null) {
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Missing authentication ticket");
    }

    // The null check above keeps a null ticket from reaching redeemAuthTicket.
    if (!userTokens.redeemAuthTicket(authTicket)) {
      throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN, "Invalid authentication ticket");
    }
  }
}
