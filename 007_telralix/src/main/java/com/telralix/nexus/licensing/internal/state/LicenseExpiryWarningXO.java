package com.telralix.nexus.licensing.internal.state;

/**
 * The licence expiry warning the UI shows: whether it is on, and its text.
 */
public class LicenseExpiryWarningXO
{
  private boolean enabled;

  private String message;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }
}
