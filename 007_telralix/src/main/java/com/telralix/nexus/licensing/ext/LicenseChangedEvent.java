package com.telralix.nexus.licensing.ext;

/**
 * Posted when the installed licence changes: whether a licence is now installed and whether it is valid.
 */
public class LicenseChangedEvent
{
  private final boolean licenseInstalled;

  private final boolean licenseValid;

  public LicenseChangedEvent(final boolean licenseInstalled, final boolean licenseValid) {
    this.licenseInstalled = licenseInstalled;
    this.licenseValid = licenseValid;
  }

  public boolean isLicenseInstalled() {
    return licenseInstalled;
  }

  public boolean isLicenseValid() {
    return licenseValid;
  }
}
