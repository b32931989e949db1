/*
 * Stand-in for the host's user API: no user has the id.
 */
package org.sonatype.nexus.security.user;

public class UserNotFoundException
    extends Exception
{
  public UserNotFoundException(final String userId) {
    super("User not found: " + userId);
  }

  public UserNotFoundException(final String userId, final String message, final Throwable cause) {
    super("User not found: " + userId + (message == null ? "" : " (" + message + ")"), cause);
  }
}
