/*
 * Stand-in for the older host's security: no user manager serves the source given.
 */
package org.sonatype.security.usermanagement;

public class NoSuchUserManagerException
    extends Exception
{
  public NoSuchUserManagerException(final String message) {
    super(message);
  }
}
