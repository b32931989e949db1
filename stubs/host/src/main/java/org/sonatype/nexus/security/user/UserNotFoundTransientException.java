/*
 * Stand-in for the host's user API: the user could not be looked up for now (its source did not answer).
 */
package org.sonatype.nexus.security.user;

public class UserNotFoundTransientException
    extends UserNotFoundException
{
  public UserNotFoundTransientException(final String userId, final String message, final Throwable cause) {
    super(userId, message, cause);
  }
}
