/*
 * Stand-in for the host's user token events: an administrator read a user's token.
 */
package org.sonatype.nexus.security.usertoken.event;

public class UserTokenAdminReadEvent
{
  private final String userId;

  private final String realm;

  private final String adminUserId;

  private final String adminRealm;

  public UserTokenAdminReadEvent(final String userId, final String realm, final String adminUserId, final String adminRealm) {
    this.userId = userId;
    this.realm = realm;
    this.adminUserId = adminUserId;
    this.adminRealm = adminRealm;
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
}
