/*
 * Stand-in for the host's user token events: user tokens were deleted (of a user, or all of them).
 */
package org.sonatype.nexus.security.usertoken.event;

public class UserTokenDeletedEvent
    extends UserTokenEvent
{
  private final int deleted;

  private final String userName;

  public UserTokenDeletedEvent(final UserTokenEventTypes type, final int deleted) {
    this(type, deleted, null);
  }

  public UserTokenDeletedEvent(final UserTokenEventTypes type, final int deleted, final String userName) {
    super(type);
    this.deleted = deleted;
    this.userName = userName;
  }

  public int getDeleted() {
    return deleted;
  }

  public String getUserName() {
    return userName;
  }
}
