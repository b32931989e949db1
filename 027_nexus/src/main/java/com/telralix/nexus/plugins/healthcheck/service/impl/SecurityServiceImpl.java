/*
 * Checks whether the subject from SecurityHelper is anonymous, and turns that check into a 403
 * error for callers that must turn anonymous users away. The request argument is passed along, but
 * the check reads only the subject returned by SecurityHelper, not anything in the request.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.anonymous.AnonymousHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@Component
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class SecurityServiceImpl
  implements SecurityService
{
  private final SecurityHelper securityHelper;

  @Autowired
  public SecurityServiceImpl(final SecurityHelper securityHelper) {
    this.securityHelper = Preconditions.checkNotNull(securityHelper);
  }

  @Override
  public boolean isAnonymousUser(final HttpServletRequest httpServletRequest) {
    Subject subject = securityHelper.subject();
    return AnonymousHelper.isAnonymous(subject);
  }

  @Override
  public void blockAnonymousUser(final HttpServletRequest httpServletRequest) {
    // Throws rather than returning a flag, so a caller that carries on normally knows the user is
    // not anonymous; the WebApplicationException carries FORBIDDEN as its response status.
    if (isAnonymousUser(httpServletRequest)) {
      throw new WebApplicationException("Anonymous users may never access sensitive information",
          Response.Status.FORBIDDEN);
    }
  }

}
