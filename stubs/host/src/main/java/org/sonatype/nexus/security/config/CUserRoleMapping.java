/*
 * Stand-in for the host's security model: the roles a user of a given source (realm) holds.
 */
package org.sonatype.nexus.security.config;

import java.util.Set;

public class CUserRoleMapping
{
  private final String userId;

  private final String source;

  private final Set<String> roles;

  public CUserRoleMapping(final String userId, final String source, final Set<String> roles) {
    this.userId = userId;
    this.source = source;
    this.roles = roles;
  }

  public String getSource() {
    return source;
  }

  public Set<String> getRoles() {
    return roles;
  }
}
