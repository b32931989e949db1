/*
 * Stand-in for the host's content permission checker: the view permission
 * nexus:repository-view:<format>:<repository>:<action> of the current subject, or of the anonymous user
 * (while anonymous access is on) when nobody is logged in. Content selectors are not applied.
 */
package org.sonatype.nexus.repository.security;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.security.anonymous.AnonymousConfiguration;
import org.sonatype.nexus.security.anonymous.AnonymousManager;
import org.sonatype.nexus.selector.VariableSource;
import org.springframework.stereotype.Component;

@Component
public class ContentPermissionChecker
{
  private final AnonymousManager anonymousManager;

  public ContentPermissionChecker(final AnonymousManager anonymousManager) {
    this.anonymousManager = anonymousManager;
  }

  public boolean isPermitted(final String repositoryName, final String format, final String action,
                             final VariableSource variableSource)
  {
    WildcardPermission permission =
        new WildcardPermission(String.join(":", "nexus", "repository-view", format, repositoryName, action));
    try {
      Subject subject = SecurityUtils.getSubject();
      if (subject.getPrincipal() != null) {
        return subject.isPermitted(permission);
      }
      AnonymousConfiguration anonymous = anonymousManager.getConfiguration();
      return anonymous.isEnabled() && SecurityUtils.getSecurityManager().isPermitted(
          new SimplePrincipalCollection(anonymous.getUserId(), anonymous.getRealmName()), permission);
    }
    catch (UnavailableSecurityManagerException e) {
      return true;
    }
  }

  boolean isAuthenticated() {
    try {
      return SecurityUtils.getSubject().getPrincipal() != null;
    }
    catch (UnavailableSecurityManagerException e) {
      return false;
    }
  }
}
