/*
 * Stand-in for the host's user token events: user tokens were created or deleted.
 */
package org.sonatype.nexus.security.usertoken.event;

public class UserTokenEvent
{
  public enum UserTokenEventTypes
  {
    CREATED, DELETED, ALL_DELETED
  }

  private final UserTokenEventTypes type;

  public UserTokenEvent(final UserTokenEventTypes type) {
    this.type = type;
  }

  public UserTokenEventTypes getType() {
    return type;
  }
}
