/*
 * Stand-in for the host's repository permission checks: may the current user read or browse a repository.
 */
package org.sonatype.nexus.repository.security;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.repository.Repository;
import org.springframework.stereotype.Component;

@Component
public class RepositoryPermissionChecker
{
  public boolean userCanReadOrBrowse(final Repository repository) {
    Subject subject = SecurityUtils.getSubject();
    return subject.isPermitted(new RepositoryViewPermission(repository, "read"))
        || subject.isPermitted(new RepositoryViewPermission(repository, "browse"));
  }
}
