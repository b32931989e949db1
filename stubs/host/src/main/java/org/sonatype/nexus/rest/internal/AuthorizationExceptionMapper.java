/*
 * Stand-in for the host's REST API: a call refused by the security checks of the beans it reaches (Shiro's
 * AuthorizationException) is answered 401 without a login, else 403, with the message.
 */
package org.sonatype.nexus.rest.internal;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.sonatype.nexus.rest.ExceptionMapperSupport;
import org.springframework.stereotype.Component;

@Component
@Provider
public class AuthorizationExceptionMapper
    extends ExceptionMapperSupport<AuthorizationException>
{
  @Override
  protected Response convert(final AuthorizationException exception, final String id) {
    Response.Status status = SecurityUtils.getSubject().isAuthenticated() ? Response.Status.FORBIDDEN
        : Response.Status.UNAUTHORIZED;
    return Response.status(status).entity(exception.getMessage()).type(MediaType.TEXT_PLAIN).build();
  }
}
