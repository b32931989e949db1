/*
 * Stand-in for the host's security API: whether anonymous access is on, and as which user of which realm.
 */
package org.sonatype.nexus.security.anonymous;

public interface AnonymousConfiguration
{
  boolean isEnabled();

  void setEnabled(boolean enabled);

  String getUserId();

  void setUserId(String userId);

  String getRealmName();

  void setRealmName(String realmName);
}
