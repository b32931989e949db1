/*
 * Stand-in for the host's user token events: the user token settings changed.
 */
package org.sonatype.nexus.security.usertoken.event;

public class UserTokenConfigChangedEvent
{
  private final boolean enabled;

  private final boolean protectContent;

  private final boolean expirationEnabled;

  private final int expirationDays;

  public UserTokenConfigChangedEvent(final boolean enabled, final boolean protectContent, final boolean expirationEnabled, final int expirationDays) {
    this.enabled = enabled;
    this.protectContent = protectContent;
    this.expirationEnabled = expirationEnabled;
    this.expirationDays = expirationDays;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isProtectContent() {
    return protectContent;
  }

  public boolean isExpirationEnabled() {
    return expirationEnabled;
  }

  public int getExpirationDays() {
    return expirationDays;
  }
}
