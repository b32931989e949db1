/*
 * Stand-in for the older host's security: event telling that a user's password changed.
 */
package org.sonatype.nexus.security.authc;

public class UserPasswordChanged
{
  private final String userId;

  public UserPasswordChanged(final String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }
}
