/*
 * Stand-in for the older host's security: a role id the security model does not hold.
 */
package org.sonatype.security.authorization;

public class NoSuchRoleException
    extends Exception
{
  public NoSuchRoleException(final String message) {
    super(message);
  }
}
