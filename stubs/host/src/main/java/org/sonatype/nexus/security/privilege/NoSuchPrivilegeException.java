/*
 * Stand-in for the host's security API: no privilege has the id.
 */
package org.sonatype.nexus.security.privilege;

public class NoSuchPrivilegeException
    extends RuntimeException
{
  public NoSuchPrivilegeException(final String id) {
    super("Privilege not found: " + id);
  }
}
