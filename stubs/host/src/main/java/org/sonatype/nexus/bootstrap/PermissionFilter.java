/*
 * Stand-in for the host's REST security: enforces the Shiro permission annotations of the resource methods
 * against the request's subject.
 */
package org.sonatype.nexus.bootstrap;

import java.lang.reflect.Method;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.subject.Subject;

class PermissionFilter
    implements ContainerRequestFilter
{
  @Context
  private ResourceInfo resourceInfo;

  @Override
  public void filter(final ContainerRequestContext request) {
    Method method = resourceInfo.getResourceMethod();
    RequiresPermissions required = method == null ? null : method.getAnnotation(RequiresPermissions.class);
    if (required == null) {
      return;
    }
    Subject subject = SecurityUtils.getSubject();
    boolean permitted = required.logical() == Logical.AND
        ? subject.isPermittedAll(required.value())
        : java.util.Arrays.stream(required.value()).anyMatch(subject::isPermitted);
    if (!permitted) {
      request.abortWith(Response.status(subject.isAuthenticated() ? Response.Status.FORBIDDEN
          : Response.Status.UNAUTHORIZED).build());
    }
  }
}
