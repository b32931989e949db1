/*
 * Stand-in for the host's user token events: an administrator listed user tokens.
 */
package org.sonatype.nexus.security.usertoken.event;

public class UserTokenAdminListedEvent
{
  private final String adminUserId;

  private final String adminRealm;

  private final String realm;

  private final String userId;

  private final boolean includeExpired;

  private final int count;

  public UserTokenAdminListedEvent(final String adminUserId, final String adminRealm, final String realm, final String userId, final boolean includeExpired, final int count) {
    this.adminUserId = adminUserId;
    this.adminRealm = adminRealm;
    this.realm = realm;
    this.userId = userId;
    this.includeExpired = includeExpired;
    this.count = count;
  }

  public String getAdminUserId() {
    return adminUserId;
  }

  public String getAdminRealm() {
    return adminRealm;
  }

  public String getRealm() {
    return realm;
  }

  public String getUserId() {
    return userId;
  }

  public boolean isIncludeExpired() {
    return includeExpired;
  }

  public int getCount() {
    return count;
  }
}
