/*
 * Stand-in for the host's authorization API: a role of a user, named by the role source (user source) it comes
 * from and its id there.
 */
package org.sonatype.nexus.security.role;

import java.util.Objects;

public class RoleIdentifier
{
  private final String source;

  private final String roleId;

  public RoleIdentifier(final String source, final String roleId) {
    this.source = source;
    this.roleId = roleId;
  }

  public String getSource() {
    return source;
  }

  public String getRoleId() {
    return roleId;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof RoleIdentifier that && Objects.equals(source, that.source) && Objects.equals(roleId, that.roleId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(source, roleId);
  }

  @Override
  public String toString() {
    return source + ":" + roleId;
  }
}
