/*
 * Stand-in for the older host's security: event telling that the cached principals of a user (or
 * of all users, when the id is null) are stale.
 */
package org.sonatype.nexus.security;

public class UserPrincipalsExpired
{
  private final String userId;

  private final String source;

  public UserPrincipalsExpired(final String userId, final String source) {
    this.userId = userId;
    this.source = source;
  }

  public UserPrincipalsExpired() {
    this(null, null);
  }

  public String getUserId() {
    return userId;
  }

  public String getSource() {
    return source;
  }
}
