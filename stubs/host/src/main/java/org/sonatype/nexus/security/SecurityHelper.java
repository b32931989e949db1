/*
 * Stand-in for the host's security helper: the current Shiro subject and permission checks on it.
 */
package org.sonatype.nexus.security;

import java.util.Arrays;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Component;

@Component
public class SecurityHelper
{
  public Subject subject() {
    return SecurityUtils.getSubject();
  }

  public void ensureAnyPermitted(final Subject subject, final Permission... permissions) {
    if (Arrays.stream(permissions).noneMatch(subject::isPermitted)) {
      throw new AuthorizationException("Subject " + subject.getPrincipal() + " lacks all of "
          + Arrays.toString(permissions));
    }
  }

  public boolean anyPermitted(final Permission... permissions) {
    return Arrays.stream(permissions).anyMatch(subject()::isPermitted);
  }
}
