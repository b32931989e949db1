/*
 * Stand-in for the host's stored anonymous access configuration.
 */
package org.sonatype.nexus.internal.security.anonymous;

import org.sonatype.nexus.security.anonymous.AnonymousConfiguration;

public class AnonymousConfigurationData
    implements AnonymousConfiguration
{
  private boolean enabled;

  private String userId;

  private String realmName;

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public String getUserId() {
    return userId;
  }

  @Override
  public void setUserId(final String userId) {
    this.userId = userId;
  }

  @Override
  public String getRealmName() {
    return realmName;
  }

  @Override
  public void setRealmName(final String realmName) {
    this.realmName = realmName;
  }
}
