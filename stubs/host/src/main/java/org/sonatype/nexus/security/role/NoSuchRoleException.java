/*
 * Stand-in for the host's security API: no role has the id.
 */
package org.sonatype.nexus.security.role;

public class NoSuchRoleException
    extends RuntimeException
{
  public NoSuchRoleException(final String id) {
    super("Role not found: " + id);
  }

  public NoSuchRoleException(final String id, final Throwable cause) {
    super("Role not found: " + id, cause);
  }
}
