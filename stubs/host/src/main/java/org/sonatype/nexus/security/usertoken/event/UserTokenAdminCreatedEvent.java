/*
 * Stand-in for the host's user token events: an administrator created a token for a user.
 */
package org.sonatype.nexus.security.usertoken.event;

public class UserTokenAdminCreatedEvent
{
  private final String userId;

  private final String realm;

  private final String adminUserId;

  private final String adminRealm;

  private final String nameCode;

  public UserTokenAdminCreatedEvent(final String userId, final String realm, final String adminUserId, final String adminRealm, final String nameCode) {
    this.userId = userId;
    this.realm = realm;
    this.adminUserId = adminUserId;
    this.adminRealm = adminRealm;
    this.nameCode = nameCode;
  }

  public String getUserId() {
    return userId;
  }

  public String getRealm() {
    return realm;
  }

  public String getAdminUserId() {
    return adminUserId;
  }

  public String getAdminRealm() {
    return adminRealm;
  }

  public String getNameCode() {
    return nameCode;
  }
}
