/*
 * Stand-in for the host's security API: no authorization manager of the asked source.
 */
package org.sonatype.nexus.security.authz;

public class NoSuchAuthorizationManagerException
    extends Exception
{
  public NoSuchAuthorizationManagerException(final String message) {
    super(message);
  }
}
