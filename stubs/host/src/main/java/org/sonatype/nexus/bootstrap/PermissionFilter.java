/*
 * Stand-in for the host's REST security: enforces the Shiro annotations of the resource methods (and classes)
 * against the request's subject: 401 without a login, 403 for a user not permitted.
 */
package org.sonatype.nexus.bootstrap;

import java.lang.reflect.Method;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.security.internal.AuthorizingAnnotations;

class PermissionFilter
    implements ContainerRequestFilter
{
  @Context
  private ResourceInfo resourceInfo;

  @Override
  public void filter(final ContainerRequestContext request) {
    Method method = resourceInfo.getResourceMethod();
    if (method == null) {
      return;
    }
    Subject subject = SecurityUtils.getSubject();
    try {
      AuthorizingAnnotations.check(method, resourceInfo.getResourceClass());
    }
    catch (AuthorizationException e) {
      request.abortWith(Response.status(subject.isAuthenticated() ? Response.Status.FORBIDDEN
          : Response.Status.UNAUTHORIZED).build());
    }
  }
}
