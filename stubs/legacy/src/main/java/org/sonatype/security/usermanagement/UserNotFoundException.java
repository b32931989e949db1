/*
 * Stand-in for the older host's security: no user has the id given.
 */
package org.sonatype.security.usermanagement;

public class UserNotFoundException
    extends Exception
{
  public UserNotFoundException(final String message) {
    super(message);
  }
}
