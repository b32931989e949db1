/*
 * Stand-in for the host's repository permission: nexus:repository-view:<format>:<repository>:<action>.
 */
package org.sonatype.nexus.repository.security;

import org.apache.shiro.authz.permission.WildcardPermission;
import org.sonatype.nexus.repository.Repository;

public class RepositoryViewPermission
    extends WildcardPermission
{
  public RepositoryViewPermission(final Repository repository, final String action) {
    super(String.join(":", "nexus", "repository-view",
        repository.getConfiguration().getRecipeName().split("-")[0], repository.getName(), action));
  }
}
