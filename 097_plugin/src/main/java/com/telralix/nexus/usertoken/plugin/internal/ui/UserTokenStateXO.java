package com.telralix.nexus.usertoken.plugin.internal.ui;

/**
 * User token state of the UI: whether the licence covers user tokens and whether they are enabled.
 */
public class UserTokenStateXO
{
  private boolean licenseValid;

  private boolean enabled;

  public boolean isLicenseValid() {
    return licenseValid;
  }

  public void setLicenseValid(final boolean licenseValid) {
    this.licenseValid = licenseValid;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }
}
